/*
 * Activity whose only content is a skull-and-crossbones PermissionDialog. It receives that
 * dialog's callbacks as its Listener, and it finishes once the dialog is cancelled, which happens
 * after either button.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.concierge.R;

/**
 * Shown when the concierge (BBCI) service lacks permissions it needs: the app cannot work
 * without them, so the user can exit or open the settings.
 */
public class BbciSkullAndCrossbonesActivity extends Activity implements PermissionDialog.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after recreation the fragment manager restores the dialog with
        // its arguments, so adding it again would show two.
        if (savedInstanceState == null) {
            PermissionDialog dialog = PermissionDialog.create(PermissionDialog.Type.SkullAndCrossbones);
            // The message format receives the app's own label.
            dialog.setMessage(String.format(getString(R.string.apiconcierge_skull_and_crossbones_message),
                    getString(getApplicationInfo().labelRes)));
            dialog.setPositiveButton(R.string.apiconcierge_permission_dialog_exit);
            dialog.setNegativeButton(R.string.apiconcierge_permission_dialog_settings);
            dialog.show(getFragmentManager(), "permission_dialog");
        }
    }

    @Override
    public void onLearnMoreClicked() {
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onDialogButtonClicked(DialogInterface dialog, int which, PermissionDialog permissionDialog) {
        // Negative is the settings button; exit, the positive one, only falls through to cancel.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            PermissionUtils.openAppSettings(Uri.fromParts("package", getPackageName(), null), this);
        }
        // cancel, not dismiss, so onCancel runs and onDialogCancel finishes the activity after
        // either button.
        dialog.cancel();
    }
}
