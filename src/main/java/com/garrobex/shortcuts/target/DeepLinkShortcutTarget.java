/*
 * Reads a user serial number, an app component name, a shortcut id and an optional disabled
 * message from the launching intent's extras, then asks LauncherApps to start that shortcut for
 * the matching user profile. onCreate passes its intent to launchShortcutFromIntent, which checks
 * the serial number and component name, converts the serial to a UserHandle and calls
 * startDeepShortcut, then onCreate finishes. Failures surface only as log lines or a toast.
 */
package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class DeepLinkShortcutTarget extends Activity {

  private void launchShortcutFromIntent(Intent data) {

      // Get the user serial number from the intent.
      Long userSerialNumber = data.getLongExtra("com.garrobex.shortcuts.EXTRA_USER_SERIAL_NUMBER", -1);
      String componentName = data.getStringExtra("com.garrobex.shortcuts.EXTRA_APP_COMPONENT_NAME");
      // May be null; it is passed through to startShortcut without a check.
      String shortcutId = data.getStringExtra("shortcut_id");
      UserManager userManager =
              (UserManager) LauncherApplication.getInstance().getSystemService(Context.USER_SERVICE);

    if(data == null) {
      Logger.errorMessage("Unable to start deep shortcut.");
      return;
    }

    String disabledMessage = data.getStringExtra("com.garrobex.shortcuts.EXTRA_DISABLED_MESSAGE");

    // -1 is the default given to getLongExtra above, so it means the serial number extra was
    // absent.
    if (userSerialNumber == -1) {
        Logger.errorMessage("Unable to start deep shortcut.");
        return;
    }

    // A missing component name also stops the launch, with only a log message.
    if (componentName == null) {
        Logger.errorMessage("Unable to start deep shortcut.");
        return;
    }

    // Convert the user serial number to a UserHandle.
    UserHandle user = userManager.getUserForSerialNumber(userSerialNumber);

    // Start the deep shortcut.
    startDeepShortcut(LauncherApplication.getInstance(), componentName, shortcutId, disabledMessage, null, user);
}
    /**
     * Returns true only when startShortcut returns without throwing. Below API 25, where
     * LauncherApps.startShortcut does not exist, a thrown Exception sends control straight to the
     * toast branch.
     */
    private boolean startDeepShortcut(Context context,
                                      String packageName, String shortcutId,
                                      String disabledMessage, ActivityOptions optsBundle,
                                      UserHandle user) {
        LauncherApps launcherapps =
                (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        try {
            if (!LauncherUtils.atLeastApi25) {
              throw new Exception();
            }

            // Source bounds are null, and the options bundle is built only when ActivityOptions
            // are given; the one caller passes null.
            launcherapps.startShortcut(packageName, shortcutId, null, optsBundle != null ?
                    optsBundle.toBundle() : null, user);
            return true;
        } catch (Exception activityException) {
            // A disabled message carried by the intent takes priority over the generic
            // cannot-start text.
            if (disabledMessage == null) {
                Toast.makeText(context, R.string.app_cannot_be_started, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, disabledMessage, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent data = this.getIntent();
    // A null launching intent ends the activity without any launch attempt.
    if (data == null) {
      finish();
      return;
    }

    launchShortcutFromIntent(data);
    finish();
  }

}
