/*
 * A Cleanup bound to one item that posts an event chosen by the item's type. It posts
 * ResetHintsEvent for type 0 and ReloadAppsEvent for type 995, and does nothing for any other type
 * or a null item.
 */
package com.garrobex.blackberrylauncher.items.actions;

import com.garrobex.blackberrylauncher.events.ReloadAppsEvent;
import com.garrobex.blackberrylauncher.events.hints.ResetHintsEvent;
import com.garrobex.blackberrylauncher.items.LauncherItem;

public class ViewableCleanup implements Cleanup {
    private LauncherItem viewable;

    public ViewableCleanup(LauncherItem item) {
        viewable = item;
    }

    @Override
    public void execute() {
        if (viewable != null) {
            // Item type 0 is a shortcut, 995 is the apps item
            if (viewable.getItemType() == 0) {
                ResetHintsEvent.post();
            } else if (viewable.getItemType() == 995) {
                ReloadAppsEvent.post();
            }
        }
    }
}
