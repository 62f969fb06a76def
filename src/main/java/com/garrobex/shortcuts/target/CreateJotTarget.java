/*
 * Opens a fixed note-editing activity in a separate app when that component resolves; otherwise it
 * shows a toast and opens the app's store listing. The activity finishes immediately afterwards in
 * both branches.
 */
package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.util.ShortcutIntents;

/**
 * An Activity initiating a note creation in the Jot app.
 */
public class CreateJotTarget extends Activity {

  /**
   * An explicit component intent; resolving it is the only installation check made.
   */
  public static final Intent jotIntent =
      new Intent().setComponent(new ComponentName("com.garrobex.jot",
        "com.garrobex.jot.JotActivity"));
  /**
   * Static and shared by every instance; unlike the component intent above, it carries
   * FLAG_ACTIVITY_NEW_TASK.
   */
  public static final Intent playStoreIntent =
      new Intent(Intent.ACTION_VIEW)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .setData(
              Uri.parse("http://play.google.com/store/apps/details?id=com.garrobex.jot"));

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (ShortcutIntents.canResolveIntent(this, jotIntent)) {
      ShortcutIntents.startActivitySafely(this, jotIntent);
    } else {
      Toast.makeText(this, R.string.toast_jot_app_missing, Toast.LENGTH_LONG).show();
      // Its boolean result is ignored, so a missing store or browser leaves only the toast.
      ShortcutIntents.startActivitySafely(this, playStoreIntent);
    }

    finish();
  }
}
