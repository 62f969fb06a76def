/*
 * Posts a PanelCollection and an int position on the launcher bus. The collection is read through
 * getItem and the position is a public field. A null collection is logged and not posted.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class ItemPlacedEvent {

    private PanelCollection item;
    public final int        position;

    private ItemPlacedEvent(PanelCollection item, int position) {
        this.item = item;
        this.position = position;
    }

    public static void post(PanelCollection item, int position) {
        if (item != null) {
            LauncherApplication.getEventBus().post(new ItemPlacedEvent(item, position));
        } else {
            Logger.errorMessage("parameter is null");
        }
    }

    public PanelCollection getItem() {
        return item;
    }
}
