/*
 * Decides whether a launcher shortcut's app may be uninstalled, disabled or neither, and opens the
 * delete screen for it. The static getRemovalPermission runs a fixed sequence of refusals on a
 * component before choosing UNINSTALL or DISABLE. An instance ties a shortcut and its grid panel
 * to the shortcut's user. deleteApp works out a display label and launches DeleteActivity with the
 * component, type, label and user as extras. confirmDisable resets the layout if the package is
 * still enabled, and otherwise adds the shortcut to its source panel.
 */
package com.garrobex.blackberrylauncher.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.DeleteActivity;
import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.data.CloneAppManager;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.List;

/**
 * Wrapper class for disable/uninstall processes.
 * For the item specified, it determines whether a disable or uninstall action is allowed, and then
 * shows the delete screen (if the action isn't possible, the item is reset in the grid).
 */
public class AppRemover {

    // Item to delete
    private Shortcut item;

    // Where the item is located
    private GridPanel source;

    private UserHandle userHandle;

    /**
     * Result of getRemovalPermission; DISABLE is chosen only for system packages, and only when
     * the launcher itself is a system app.
     */
    public enum RemovalPermission {
        NOT_ALLOWED,
        DISABLE,
        UNINSTALL
    }

    /**
     * A current activity must exist when this is constructed, because the user handle is looked up
     * through it.
     */
    public AppRemover(Shortcut item, GridPanel source) {
        this.item = item;
        this.source = source;

        UserManager um =
                (UserManager)LauncherApplication.getInstance().getCurrentActivity().getSystemService(Context.USER_SERVICE);
        this.userHandle = um.getUserForSerialNumber(this.item.getUserSerial());
    }

    /**
     * Checks run in this order and the first match wins: user restriction, the launcher's own
     * package or the dialer, package lookup failure, an already disabled app, an active device
     * admin, a non-system package (UNINSTALL), a platform-signed package (NOT_ALLOWED), a launcher
     * that is not a system app (NOT_ALLOWED), a clone package (UNINSTALL), and otherwise DISABLE.
     * Example: an enabled, user-installed app that is not a device admin returns UNINSTALL at the
     * non-system check.
     */
    public static RemovalPermission getRemovalPermission(ComponentName componentName) {
        UserManager um = (UserManager)LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        // The restriction is checked for the user this process runs as, not for the shortcut's
        // user.
        if (um.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL)) {
            Logger.debugMessage("Uninstall / Disable app is not allowed for " +
                                "user " + um.getSerialNumberForUser(android.os.Process.myUserHandle()));
            return RemovalPermission.NOT_ALLOWED;
        }
        if(componentName != null) {
            String packageName = componentName.getPackageName();

            // get the local package info
            PackageInfo pkgInfo = null;
            if(packageName.equals(LauncherApplication.getInstance().getPackageName())) {
                // Don't allow the user to delete us
                return RemovalPermission.NOT_ALLOWED;
            } else if(packageName.equals("com.android.dialer")) {
                // Don't allow user to delete dialer
                return RemovalPermission.NOT_ALLOWED;
            }
            PackageManager pm = LauncherApplication.getAppContext().getPackageManager();
            try {
                // The package is looked up in the launcher's own user, so a package that is
                // missing there gives NOT_ALLOWED.
                pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if(pkgInfo == null) {
                    return RemovalPermission.NOT_ALLOWED;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return RemovalPermission.NOT_ALLOWED;
            }

            // An app that is already disabled, by the user or otherwise, is refused rather than
            // offered DISABLE again.
            int componentEnabledSetting = pm.getApplicationEnabledSetting(packageName);
            if (componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                    componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                return RemovalPermission.NOT_ALLOWED;
            }

            // Active device admin apps can't be removed
            boolean isDeviceAdmin = false;
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)LauncherApplication.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            // getActiveAdmins can return null when no admin is active, hence the check. Matching
            // is by package name, so any active admin component in the package blocks removal.
            List<ComponentName> adminPackages =devicePolicyManager.getActiveAdmins();
            if (adminPackages != null) {
                for (ComponentName admin : adminPackages) {
                    if (admin.getPackageName().equals(packageName)) {
                        isDeviceAdmin = true;
                        break;
                    }
                }
            }

            if(isDeviceAdmin) {
                return RemovalPermission.NOT_ALLOWED;
            }
            // Every non-system package can be uninstalled; the checks below apply only to system
            // packages.
            if(!PackageChecks.isSystemPackage(pkgInfo)) {
                return RemovalPermission.UNINSTALL;
            }
            // System packages signed with the platform key are refused.
            if(PackageChecks.isPlatformSigned(pm, pkgInfo)) {
                return RemovalPermission.NOT_ALLOWED;
            }

            if(!PackageChecks.isSystemApp(LauncherApplication.getInstance().getApplicationInfo())) {
                Logger.debugMessage("The Launcher is not a system app, it shouldn't have the permission to disable other apps");
                return RemovalPermission.NOT_ALLOWED;
            }
            if(CloneAppManager.isClonePackage(pkgInfo.packageName)) {
                // cloneapps can be uninstalled
                return RemovalPermission.UNINSTALL;
            }
            // Disable the item
            return RemovalPermission.DISABLE;

        }
        return RemovalPermission.NOT_ALLOWED;
    }


    /**
     * Does nothing when the shortcut has no intent or component, and resets the layout when the
     * package is not enabled for the shortcut's user. Otherwise it opens the delete screen with a
     * user-badged label.
     */
    public void deleteApp() {
        MainActivity currentContext = (MainActivity) LauncherApplication.getInstance().getCurrentActivity();

        if(currentContext != null) {
            Intent intent = item.getIntent();
            if (intent != null && intent.getComponent() != null) {
                ComponentName component = intent.getComponent();
                String packageName = intent.getComponent().getPackageName();
                CharSequence appName = packageName;
                PackageManager pm = currentContext.getPackageManager();

                LauncherApps launcherApps = (LauncherApps) LauncherApplication.getAppContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
                boolean enabled = launcherApps.isPackageEnabled(packageName, userHandle);

                if (!enabled) {
                    Logger.warnMessage("Package " + packageName +" not installed and enabled for user " + userHandle + ".");
                    LayoutManager.getInstance().resetAll();
                } else {
                    CharSequence label = null;
                    // The label comes from the launcher activity whose component matches the
                    // shortcut's exactly, and the first match ends the search.
                    List<LauncherActivityInfo> launcherActivityInfos = launcherApps.getActivityList(packageName, userHandle);
                    for (LauncherActivityInfo info : launcherActivityInfos) {
                        if (info.getComponentName().equals(component)) {
                            label = info.getLabel();
                            break;
                        }
                    }
                    // Fall back to the application label when no matching activity was found
                    if (label == null) {
                        try {
                            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                            label = pm.getApplicationLabel(appInfo);
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger.warnMessage("Failed to retrieve application info for package " + packageName + ", user " + this.userHandle);
                            // If the lookup fails for the launcher's own user, the delete is
                            // abandoned. For any other user it continues, and the label falls back
                            // to the package name below.
                            if (this.userHandle.equals(android.os.Process.myUserHandle())) {
                                LayoutManager.getInstance().resetAll();
                                return;
                            }
                        }
                    }
                    // getUserBadgedLabel adds a profile description to the label for managed
                    // users. When no label was found, the package name is used.
                    appName = pm.getUserBadgedLabel(label != null ? label : appName, this.userHandle);
                    Intent deleteIntent = new Intent(currentContext, DeleteActivity.class);
                    deleteIntent.putExtra("com.garrobex.blackberrylauncher.delete.COMPONENT_NAME", component);
                    deleteIntent.putExtra("com.garrobex.blackberrylauncher.delete.TYPE", item.getPermission(currentContext));
                    deleteIntent.putExtra("com.garrobex.blackberrylauncher.delete.LABEL", appName);
                    deleteIntent.putExtra(Intent.EXTRA_USER, userHandle);
                    // NEW_TASK lets the screen start in a task, CLEAR_TOP closes any activities
                    // above an existing instance of it, and EXCLUDE_FROM_RECENTS keeps it out of
                    // the recent apps list.
                    deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    currentContext.startActivity(deleteIntent);
                    currentContext.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            LayoutManager.getInstance().cancelPendingBadgeTask();
                        }
                    });
                }
            }
        } else {
            Logger.errorMessage("Null context - can't delete app " +
                    ((item.getTitle() != null) ? item.getTitle() : ""));
            // Reset the cached layout state
            LayoutManager.getInstance().resetAll();
        }
    }

    /**
     * Uses the package's enabled state for the shortcut's user: if it is still enabled the layout
     * is reset, and otherwise the shortcut is added to its source panel.
     */
    public void confirmDisable() {
        MainActivity activity = (MainActivity)LauncherApplication.getInstance().getCurrentActivity();
        LauncherApps launcherApps = (LauncherApps) activity.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // This uses getPackageName, not the intent component used in deleteApp.
        String packageName = item.getPackageName();

        boolean isEnabled = launcherApps.isPackageEnabled(packageName, userHandle);

        // an enabled clone package whose clone no longer exists counts as not enabled
        if(isEnabled && CloneAppManager.isClonePackage(packageName)
                && !activity.getCloneAppManager().hasClonePackage(packageName)) {
            isEnabled = false;
        }

        if(isEnabled) {
            LayoutManager.getInstance().resetAll();
        } else {
            LayoutManager.getInstance().addShortcutToPanel(
                    item,
                    source
            );
        }
    }
}
