/*
 * Posts a payload-free refresh request; the private constructor leaves post as the only way to
 * create one.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

public class RefreshRequestEvent {
    
    private RefreshRequestEvent() {
    }
    
    public static void post() {
        LauncherApplication.getEventBus().post(new RefreshRequestEvent());
    }
}
