/*
 * Starts cloning a launcher shortcut's app for the user that the shortcut belongs to. The
 * constructor finds that user from the shortcut's serial number through the current activity's
 * UserManager. cloneApp then checks that the package is enabled for that user and has not already
 * been cloned, and only then asks the activity's CloneAppManager to add a clone. When cloning
 * can't go ahead because the package is disabled, already cloned or there is no activity, it
 * resets the layout manager's cached state.
 */
package com.garrobex.blackberrylauncher.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.data.CloneAppManager;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * Helper class to initiate the cloning operation.
 */
public class AppCloner {

    // Item to clone
    private Shortcut item;

    // Where the item is located
    private GridPanel source;

    private UserHandle userHandle;

    /**
     * A current activity must exist when this is constructed, because the user handle is looked up
     * through it here.
     */
    public AppCloner(Shortcut item, GridPanel source) {
        this.item = item;
        this.source = source;

        UserManager um =
                (UserManager) LauncherApplication.getInstance().getCurrentActivity().getSystemService(Context.USER_SERVICE);
        // getUserForSerialNumber returns null when no user has that serial number.
        this.userHandle = um.getUserForSerialNumber(this.item.getUserSerial());
    }

    public void cloneApp() {
        MainActivity currentContext = (MainActivity) LauncherApplication.getInstance().getCurrentActivity();

        if(currentContext != null) {
            Intent intent = item.getIntent();
            // A shortcut without an intent or component falls through with no clone and no layout
            // reset.
            if (intent != null && intent.getComponent() != null) {
                ComponentName component = intent.getComponent();
                String packageName = intent.getComponent().getPackageName();
                PackageManager pm = currentContext.getPackageManager();

                LauncherApps launcherApps = (LauncherApps) LauncherApplication.getAppContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
                // The check uses LauncherApps for the shortcut's own user, not the user the
                // launcher runs as.
                boolean enabled = launcherApps.isPackageEnabled(packageName, userHandle);

                if (!enabled) {
                    Logger.warnMessage("Package " + packageName +" not installed and enabled for user " + userHandle + ".");
                    LayoutManager.getInstance().resetAll();
                } else {
                    CloneAppManager cloneAppManager = currentContext.getCloneAppManager();

                    // With no CloneAppManager the method returns without cloning or resetting
                    // anything.
                    if(cloneAppManager != null) {
                        // Duplicate guard: a package that is already cloned is refused and the
                        // layout is reset, instead of adding a second clone.
                        if (cloneAppManager.hasInstalledPackage(component.getPackageName())) {
                            Logger.errorMessage("Package " + packageName + " has already been cloned.");
                            LayoutManager.getInstance().resetAll();
                        } else {
                            cloneAppManager.addClone(component.getPackageName());
                        }
                    }
                }
            }
        } else {
            Logger.errorMessage("Null context - can't clone app " +
                    ((item.getTitle() != null) ? item.getTitle() : ""));
            // Reset the cached layout state
            LayoutManager.getInstance().resetAll();
        }
    }
}
