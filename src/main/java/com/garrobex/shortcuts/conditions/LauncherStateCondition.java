package com.garrobex.shortcuts.conditions;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garrobex.blackberrylauncher.LauncherUtils;

/**
 * Derives a ShortcutCondition that takes the BlackBerry Launcher prerequisites into consideration.
 */
public class LauncherStateCondition extends ShortcutCondition {
    public LauncherStateCondition() {
    }

    /**
     * Checks to see if the BlackBerry Launcher prerequisites have been met, namely that the
     * soft keyboard is enabled.
     * @param context The application context.
     * @return true if the soft keyboard is enabled
     */
    @Override
    public boolean isAvailable(final Context context) {
        return LauncherUtils.isSoftKeyboardDevice(context);
    }

    @Override
    public int getState(final Context context) {
        // Enabled exactly when isAvailable is true, so component state and availability follow the
        // same soft keyboard check.
        return LauncherUtils.isSoftKeyboardDevice(context) ?
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
}
