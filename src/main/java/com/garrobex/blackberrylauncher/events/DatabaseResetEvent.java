/*
 * Creating this event rebuilds the model table on the posting thread, because the constructor
 * calls rebuildTable before the event is posted to the launcher bus.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.LauncherModelDatabase;

public class DatabaseResetEvent {

    protected DatabaseResetEvent() {
        LauncherModelDatabase db = LauncherModelDatabase.getInstance();

        // Reset DB
        db.rebuildTable();
    }

    public static void post() {
        LauncherApplication.getEventBus().post(new DatabaseResetEvent());
    }
}
