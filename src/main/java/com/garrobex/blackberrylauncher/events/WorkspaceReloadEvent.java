/*
 * Carries no data. post puts a new instance on the launcher bus, and the private constructor makes
 * post the only way to create one.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

public class WorkspaceReloadEvent {

    private WorkspaceReloadEvent() {
    }

    public static void post() {
        LauncherApplication.getEventBus().post(new WorkspaceReloadEvent());
    }
}
