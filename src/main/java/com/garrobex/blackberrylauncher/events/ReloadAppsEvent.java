/*
 * Carries no data; post puts a new instance on the launcher bus.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

public class ReloadAppsEvent {

    protected ReloadAppsEvent() {}

    public static void post() {
        LauncherApplication.getEventBus().post(new ReloadAppsEvent());
    }
}
