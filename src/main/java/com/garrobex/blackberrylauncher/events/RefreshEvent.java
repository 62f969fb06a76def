/*
 * Posts an event with no data on the application event bus.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

/**
 * Event that has no data
 */
public class RefreshEvent {

    protected RefreshEvent() {
    }

    public static void post() {
        LauncherApplication.getEventBus().post(new RefreshEvent());
    }
}
