/*
 * Opens a bookmark picker for a result and then launches the shortcut intent it returns. onCreate
 * tries the preferred picker, then the fallback, both under request code 1; onActivityResult reads
 * EXTRA_SHORTCUT_INTENT from the result, starts it and finishes. The activity stays alive between
 * those two calls and finishes in onCreate only when neither picker can start.
 */
package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.creator.VisitBookmarkCreator;
import com.garrobex.shortcuts.util.ShortcutIntents;

/**
 * An Activity created to open a bookmark in the default browser app. The bookmark is picked
 * through an activity started for result.
 */
public class OpenBrowserBookmarkTarget extends Activity {

  private static final String LOG_TAG = OpenBrowserBookmarkTarget.class.getName();

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Cancelled or failed picks skip straight to finish without launching anything.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        // bookmark picker request
        case 1:
          if (data != null) {
            Parcelable selectedItem = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // instanceof also rejects a missing extra, since null is never an instance of Intent.
            if (selectedItem instanceof Intent) {
              ShortcutIntents.startActivitySafely(this, (Intent) selectedItem);
            } else {
              // Log occurrences of invalid return data (unlikely)
              Log.e(LOG_TAG, String.format("invalid returned intent: %s", data.toUri(0)));
            }
          } else {
            Log.e(LOG_TAG, "null data");
          }
          break;

        default:
          // Any request code other than 1 is only logged; the activity still finishes below.
          Log.w(LOG_TAG, String.format("invalid request %d", requestCode));
      }
    }

    // Runs for every result, so any outcome of the pick ends this activity.
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Skips the picker launch when recreated from saved state, such as after a configuration
    // change; the earlier request's result is still delivered to onActivityResult.
    if (savedInstanceState == null) {
      // Short-circuit evaluation tries the fallback picker only when the preferred one fails to
      // start.
      if (!ShortcutIntents.startActivityForResultSafely(
          this,
          VisitBookmarkCreator.preferredBookmarkIntent,
          1)
          && !ShortcutIntents.startActivityForResultSafely(
          this,
          VisitBookmarkCreator.fallbackBookmarkIntent,
          1)) {

        // Neither bookmark picker could be started
        Log.e(LOG_TAG, "Target could not be started");

        Toast.makeText(this, R.string.app_cannot_be_started, Toast.LENGTH_LONG).show();
        finish();
      }
    }
  }
}
