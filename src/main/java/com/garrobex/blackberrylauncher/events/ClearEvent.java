/*
 * Posts an event with no data on the application event bus.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

public class ClearEvent {

    private ClearEvent() {
    }

    public static void post() {
        LauncherApplication.getEventBus().post(new ClearEvent());
    }
}
