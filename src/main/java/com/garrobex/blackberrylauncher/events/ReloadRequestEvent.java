/*
 * Posts a payload-free reload request on the application bus for subscribers to act on.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

public class ReloadRequestEvent {

    protected ReloadRequestEvent() {
    }

    public static void post() {
        LauncherApplication.getEventBus().post(new ReloadRequestEvent());
    }
}
