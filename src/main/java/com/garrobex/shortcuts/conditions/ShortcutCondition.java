package com.garrobex.shortcuts.conditions;

import android.content.Context;

/**
 * Derives a condition that determines if a shortcut is available.
 */
public abstract class ShortcutCondition {
    /**
     * Evaluates a condition for shortcut availability.
     * @param context The application context.
     * @return true if a shortcut is available
     */
    public abstract boolean isAvailable(final Context context);

    /**
     * Returns the package manager enabled state value for the corresponding activity.
     * @param context The application context.
     * @return PackageManager.COMPONENT_ENABLED_STATE_xxx value
     */
    public abstract int getState(final Context context);
}
