/*
 * Looks up the device's voicemail number once PermissionRequestingActivity reports the requested
 * permissions as granted, then places a call to it, or shows a toast when no number is set.
 * getPermissionRequest supplies the permission set, built on first use and cached in a static
 * field so every instance shares one request object. onPermissionsGranted does the work and
 * finishes the activity afterwards, whether the call started, failed to start or had no number to
 * dial.
 */
package com.garrobex.shortcuts.target;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.permissions.PermissionRequest;
import com.garrobex.common.permissions.PermissionRequestingActivity;
import com.garrobex.shortcuts.util.ShortcutIntents;

/**
 * An Activity initiating a call to the device's voice mail number.
 *
 * @see PermissionRequestingActivity
 */
public class CallVoicemailTarget extends PermissionRequestingActivity {
  private static final String LOG_TAG = CallVoicemailTarget.class.getSimpleName();

  /**
   * Shared by all instances of this activity; stays null until the first getPermissionRequest call
   * builds it.
   */
  private static PermissionRequest permissions;

  @Override
  protected void onPermissionsGranted() {
    String voiceMailNumber =
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getVoiceMailNumber();

    // getVoiceMailNumber returns null when no voicemail number is configured; only that case
    // counts as missing, so a non-null number is dialled as is.
    if (voiceMailNumber == null) {
      Log.d(LOG_TAG, "No voicemail number assigned");
      Toast.makeText(this, R.string.toast_no_voicemail_number_defined, Toast.LENGTH_SHORT).show();
    } else {
      Intent callIntent = new Intent();
      callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      callIntent.setAction(Intent.ACTION_CALL);
      // Uri.fromParts takes the number as an opaque scheme-specific part and encodes it, instead
      // of parsing it as a whole URI string.
      callIntent.setData(Uri.fromParts("tel", voiceMailNumber, null));
      // A failed start is only logged; the user gets no toast on this path.
      if (!ShortcutIntents.startActivitySafely(this, callIntent)) {
        Log.e(LOG_TAG, "Intent.ACTION_CALL activity could not be started");
      }
    }
    // Reached on both branches, so the activity never stays on screen.
    finish();
  }

  @Override
  public PermissionRequest getPermissionRequest() {
    // Both READ_PHONE_STATE, for the number lookup, and CALL_PHONE, for ACTION_CALL, are requested
    // together under one shared rationale string.
    if(permissions == null) {
      permissions = new PermissionRequest.Builder()
          .setExplanation(R.string.permissions_feature_call_voicemail)
          .setTitle(R.string.permissions_explanation_call_voicemail)
          .addPermission(this, "android.permission.READ_PHONE_STATE", R.string.permissions_rationale_phone_for_call_voice_mail)
          .addPermission(this, "android.permission.CALL_PHONE", R.string.permissions_rationale_phone_for_call_voice_mail)
          .build();
    }
    return permissions;
  }
}
