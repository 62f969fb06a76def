/*
 * Posts an event naming one UI target from a fixed set on the application event bus.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * Event that includes a target
 */
public class TargetEvent {
    /**
     * The targets a subscriber can be told about; post() accepts only these values.
     */
    public enum Target {
        TARGET_APP_IN_ALL_APPS,
        TARGET_WIDGET_IN_ALL_WIDGETS,
        TARGET_SHORTCUT_IN_ALL_SHORTCUTS,
        TARGET_PAGE_INDICATOR_ON_DESKTOP,
        TARGET_ALL_APPS_ON_DESKTOP,
        TARGET_SHORTCUTS_TAB_IN_ALL_ITEMS,
        TARGET_PKB_SHORTCUT_FIRST_LAUNCH,
    }

    private Target target;

    protected TargetEvent(Target target) {
        this.target = target;

    }

    /**
     * A null target is logged as an error and nothing is posted.
     */
    public static void post(Target target) {
        if (target != null) {
            LauncherApplication.getEventBus().post(new TargetEvent(target));
        } else {
            Logger.errorMessage("parameter is null");
        }
    }

    /**
     * Never null for events created through post().
     */
    public Target getTarget() {
        return target;
    }
}
