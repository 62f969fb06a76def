/*
 * A data-less marker posted on the app event bus; the private constructor leaves post as the only
 * way to create one.
 */
package com.garrobex.common.events;

import com.garrobex.common.LauncherApplication;

public class HomeStoppedEvent {
    private HomeStoppedEvent() { }

    public static void post() {
        LauncherApplication.getEventBus().post(new HomeStoppedEvent());
    }
}
