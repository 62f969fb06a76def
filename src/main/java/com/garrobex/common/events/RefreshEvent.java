/*
 * A data-less signal, created and posted on the app event bus only through post.
 */
package com.garrobex.common.events;

import com.garrobex.common.LauncherApplication;

public class RefreshEvent {
    private RefreshEvent() { }

    public static void post() {
        LauncherApplication.getEventBus().post(new RefreshEvent());
    }
}
