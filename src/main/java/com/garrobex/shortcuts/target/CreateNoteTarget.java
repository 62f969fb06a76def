/*
 * Sends an ACTION_INSERT intent for a note content type to whichever app handles it; when none
 * resolves, it shows a toast and opens a store listing instead. The activity finishes right after
 * either branch.
 */
package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.util.ShortcutIntents;

/**
 * An Activity initiating a note creation in the Notes app.
 */
public class CreateNoteTarget extends Activity {

  /**
   * Resolution depends on both the provider URI and the MIME type, so a handler must declare a
   * matching filter for this data and type pair.
   */
  public static final Intent noteInsertIntent =
      new Intent(Intent.ACTION_INSERT)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .setDataAndType(Uri.parse("content://com.garrobex.note.provider"),
              "vnd.android.cursor.item/vnd.blackberry.note");
  public static final Intent playStoreIntent =
      new Intent(Intent.ACTION_VIEW)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .setData(Uri.parse("http://play.google.com/store/apps/details?id=com.garrobex.notes"));

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A separate resolution check, so the toast explains why the store opens instead of a failed
    // launch passing silently.
    if (ShortcutIntents.canResolveIntent(this, noteInsertIntent)) {
      ShortcutIntents.startActivitySafely(this, noteInsertIntent);
    } else {
      Toast.makeText(this, R.string.toast_notes_app_missing, Toast.LENGTH_LONG).show();
      // The outcome is not checked; nothing else is shown if the store link cannot be opened.
      ShortcutIntents.startActivitySafely(this, playStoreIntent);
    }

    finish();
  }
}
