/*
 * Reads the component, removal type, label and user from the launching intent, and finishes at
 * once unless all are usable. A disable with the confirmation turned off in LauncherPreferences
 * calls remove() directly; otherwise an alert names the app, and its positive button calls
 * remove(). Uninstalling hands off to the system uninstaller, and disabling first tries the
 * package manager. Any dismissal of the dialog finishes the activity, and onDestroy drops that
 * listener before it dismisses the dialog.
 */
package com.garrobex.blackberrylauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.util.AppRemover;
import com.garrobex.common.Logger;

/**
 * Confirms and then uninstalls or disables the app that was dropped on the drop bar, as
 * AppRemover asks: the extras name the component, the removal type and the label, with the
 * user in Intent.EXTRA_USER. Disabling skips the confirmation when the user turned the dialog
 * off. A removal that is not allowed just finishes.
 */
public class DeleteActivity extends Activity {

    private static final String EXTRA_COMPONENT = "com.garrobex.blackberrylauncher.delete.COMPONENT_NAME";

    private static final String EXTRA_TYPE = "com.garrobex.blackberrylauncher.delete.TYPE";

    private static final String EXTRA_LABEL = "com.garrobex.blackberrylauncher.delete.LABEL";

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final ComponentName component = intent.getParcelableExtra(EXTRA_COMPONENT);
        // A missing extra gives a null type, which fails the check below.
        final AppRemover.RemovalPermission type =
                (AppRemover.RemovalPermission) intent.getSerializableExtra(EXTRA_TYPE);
        final CharSequence label = intent.getCharSequenceExtra(EXTRA_LABEL);
        final UserHandle user = intent.getParcelableExtra(Intent.EXTRA_USER);

        if (component == null || user == null
                || (type != AppRemover.RemovalPermission.UNINSTALL && type != AppRemover.RemovalPermission.DISABLE)) {
            Logger.warnMessage("Nothing to delete: " + component + ", " + type);
            finish();
            return;
        }

        final boolean uninstall = type == AppRemover.RemovalPermission.UNINSTALL;
        // Only a disable can skip the dialog; an uninstall is always confirmed here.
        if (!uninstall && !LauncherPreferences.getInstance(this).isDisableAppDialog()) {
            remove(component, user, false);
            // No dialog exists on this path to finish the activity on dismiss, so it finishes
            // here.
            finish();
            return;
        }

        // Without a label the package name is shown in the message instead.
        final String name = label != null ? label.toString() : component.getPackageName();
        dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setMessage(getString(uninstall ? R.string.delete_dialog_uninstall_message
                        : R.string.delete_dialog_disable_message, name))
                .setPositiveButton(uninstall ? R.string.delete_dialog_uninstall : R.string.delete_dialog_disable,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                remove(component, user, uninstall);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Uninstalling goes through the system's uninstaller for that user. Disabling needs a system
     * permission; without it the app's details screen is opened, where the user can disable it.
     */
    private void remove(ComponentName component, UserHandle user, boolean uninstall) {
        final String packageName = component.getPackageName();
        if (uninstall) {
            // Builds a "package:" URI with the package name as its scheme-specific part.
            final Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                    Uri.fromParts("package", packageName, null));
            // The user extra makes the uninstaller act on the profile the dropped app belongs to.
            uninstallIntent.putExtra(Intent.EXTRA_USER, user);
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(uninstallIntent);
            return;
        }
        try {
            // DISABLED_USER marks the app as disabled by the user; the last argument passes no
            // flags.
            getPackageManager().setApplicationEnabledSetting(packageName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        } catch (SecurityException e) {
            Logger.warnMessage("Cannot disable " + packageName + ": " + e.getMessage());
            final LauncherApps launcherApps = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
            // The null source bounds and options open the app's details screen in that user's
            // profile with default placement.
            launcherApps.startAppDetailsActivity(component, user, null, null);
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog stays null when onCreate finished without showing it.
        if (dialog != null) {
            // Without this, the dismiss below would call finish() during destroy.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
