/*
 * A marker with no data, posted on the app event bus; only post can create one.
 */
package com.garrobex.common.events;

import com.garrobex.common.LauncherApplication;

public class HomeReadyEvent {
    private HomeReadyEvent() {}

    public static void post() {
        LauncherApplication.getEventBus().post(new HomeReadyEvent());
    }
}
