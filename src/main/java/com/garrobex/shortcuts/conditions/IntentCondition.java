package com.garrobex.shortcuts.conditions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garrobex.shortcuts.util.ShortcutIntents;

/**
 * Derives a ShortcutCondition that will be available if its intents can be successfully resolved.
 */
public class IntentCondition extends ShortcutCondition {
    private final Intent[] intents;

    public IntentCondition(Intent... intents) {
        this.intents = intents;
    }

    /**
     * Checks that all of the target intents can be resolved.
     * @param context The application context.
     * @return true if every intent can be resolved
     */
    @Override
    public boolean isAvailable(final Context context) {
        // A null array is unavailable, but an empty array counts as available because the loop has
        // nothing to reject. getState treats both as disabled.
        if (intents == null) {
            return false;
        }

        boolean isAvailable = true;
        // Every intent must resolve for availability, while getState enables the component when
        // any single intent resolves.
        for( Intent i : intents ) {
            if ( !ShortcutIntents.canResolveIntent(context, i) ) {
                isAvailable = false;
            }
        }

        return isAvailable;
    }

    @Override
    public int getState(final Context context) {
        if (intents == null || intents.length == 0) {
            return PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }

        int componentState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        for (Intent i : intents) {
            if (ShortcutIntents.canResolveIntent(context, i)) {
                componentState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                break;
            }
        }

        return componentState;
    }
}
