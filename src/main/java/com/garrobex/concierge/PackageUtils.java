package com.garrobex.concierge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtils {
    private static AlertDialog dialog;

    /**
     * Checks if app with given package name is installed.
     *
     * @param packageName Name of app package.
     * @return True if package exists and has been installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 are enough because only existence matters. NameNotFoundException means the
            // package is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks if app with given package name has been disabled by the user.
     *
     * @param packageName Name of app package.
     * @return True if package has been disabled by the user.
     */
    public static boolean  isPackageDisabledByUser(Context context, String packageName) {
        try {
            // An unknown package throws IllegalArgumentException and reports false. Only the
            // user-disabled state counts, so other disabled states also return false.
            int state = context.getPackageManager().getApplicationEnabledSetting(packageName);
            return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
