/*
 * Posts a PanelCollection and an int position on the launcher bus as public final fields. A null
 * collection is logged and not posted; the position is not checked.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class ItemResizedEvent {

    public final PanelCollection item;
    public final int             position;

    protected ItemResizedEvent(PanelCollection item, int position) {
        this.item = item;
        this.position = position;
    }

    public static void post(PanelCollection item, int position) {
        if(item != null) {
            LauncherApplication.getEventBus().post(new ItemResizedEvent(item, position));
        } else {
            Logger.errorMessage("parameter is null");
        }
    }
}
