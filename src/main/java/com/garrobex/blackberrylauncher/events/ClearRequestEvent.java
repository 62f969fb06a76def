/*
 * Posts a payload-free clear request on the application bus; subscribers react to its type alone.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

public class ClearRequestEvent {
    protected ClearRequestEvent() {
    }

    public static void post() {
        LauncherApplication.getEventBus().post(new ClearRequestEvent());
    }
}
