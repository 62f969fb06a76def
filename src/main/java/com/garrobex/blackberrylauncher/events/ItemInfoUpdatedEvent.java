/*
 * Announces an updated GridPanel on the launcher bus, and receivers read it with getItem. A null
 * argument only logs an error, so a delivered event never carries null.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class ItemInfoUpdatedEvent {

    private GridPanel mItem = null;

    protected ItemInfoUpdatedEvent(GridPanel item) {
        mItem = item;
    }

    public static void post(GridPanel item) {
        if(item != null) {
            LauncherApplication.getEventBus().post(new ItemInfoUpdatedEvent(item));
        } else {
            Logger.errorMessage("parameter is null");
        }
    }

    public GridPanel getItem() {
        return mItem;
    }
}
