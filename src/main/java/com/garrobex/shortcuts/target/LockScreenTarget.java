/*
 * Locks the screen through DevicePolicyManager when this app's AdminReceiver is an active device
 * admin; otherwise it opens the system prompt to activate that admin, so a later run can lock. The
 * activity finishes immediately in both branches.
 */
package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.receiver.AdminReceiver;
import com.garrobex.shortcuts.util.ShortcutIntents;

/**
 * An Activity invoking device admin to lock the screen.
 */
public class LockScreenTarget extends Activity {

  private final static String LOG_TAG = LockScreenTarget.class.getSimpleName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DevicePolicyManager dpm =
        (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName deviceAdmin = new ComponentName(this, AdminReceiver.class);
    // lockNow throws a SecurityException unless the caller is an active admin, so this check
    // decides which branch is safe to take.
    boolean adminActive = dpm.isAdminActive(deviceAdmin);
    if (adminActive) {
      Log.d(LOG_TAG, "lock screen");
      dpm.lockNow();
    } else {
      Log.d(LOG_TAG, "send intent requesting admin rights");
      // send out an intent to ask for permission
      Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
      // EXTRA_DEVICE_ADMIN names the receiver to activate, and the explanation text is shown in
      // the system prompt; accepting it does not lock the screen on this run.
      intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
          deviceAdmin);
      intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
          getString(R.string.device_admin_explanation));
      ShortcutIntents.startActivitySafely(this, intent);
    }

    finish();
  }
}
