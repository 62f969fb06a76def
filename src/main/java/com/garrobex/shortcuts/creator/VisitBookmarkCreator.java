/*
 * This activity shows nothing itself and forwards straight to a browser's bookmark shortcut
 * picker, trying Chrome's first and then the platform browser's. When a bookmark comes back, it
 * stamps the bookmark's intent with the VISIT_BOOKMARK type name and returns the caller's result.
 * If neither picker can be started, or no bookmark intent comes back, it returns RESULT_CANCELED.
 */
package com.garrobex.shortcuts.creator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.util.ShortcutIntents;

/**
 * The creator of VISIT_BOOKMARK shortcuts: it lets the browser's bookmark shortcut picker choose a
 * bookmark and returns it as a shortcut of that type.
 */
public class VisitBookmarkCreator extends Activity {
    /** The bookmark shortcut picker of Chrome. */
    public static final Intent preferredBookmarkIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT)
            .setPackage("com.android.chrome");

    /** The bookmark shortcut picker of the platform browser. */
    public static final Intent fallbackBookmarkIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT)
            .setComponent(new ComponentName("com.android.browser", "com.android.browser.ShortcutActivity"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The savedInstanceState check stops a recreated activity from opening a second picker
        // while the first is still showing. The fallback picker is tried only when the preferred
        // one fails to start, because && short-circuits.
        if (savedInstanceState == null
                && !ShortcutIntents.startActivityForResultSafely(this, preferredBookmarkIntent, 1)
                && !ShortcutIntents.startActivityForResultSafely(this, fallbackBookmarkIntent, 1)) {
            Toast.makeText(this, R.string.app_cannot_be_started, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing result, a missing extra, or an extra that is not an Intent all lead to the
        // cancel branch below.
        Parcelable bookmark = data != null ? data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT) : null;
        if (resultCode == RESULT_OK && bookmark instanceof Intent) {
            ((Intent) bookmark).putExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE",
                    ShortcutType.VISIT_BOOKMARK.name());
            // Putting the stamped intent back ensures the returned data carries the tagged
            // version.
            data.putExtra(Intent.EXTRA_SHORTCUT_INTENT, bookmark);
            setResult(RESULT_OK, data);
        } else {
            // This also covers a user cancel, which usually comes back with null data.
            setResult(RESULT_CANCELED);
        }
        // The activity finishes in every outcome, since it exists only to relay the picker's
        // result.
        finish();
    }
}
