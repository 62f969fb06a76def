package com.garrobex.shortcuts.events;

import com.garrobex.common.LauncherApplication;

/**
 * Event posted when the shortcuts are reset.
 */
public class ResetEvent {
    /**
     * Instances come only from post(). The event carries no data.
     */
    private ResetEvent() {
    }

    public static void post() {
        LauncherApplication.getEventBus().post(new ResetEvent());
    }
}
