/*
 * Removes an item from a list after detaching it from its parent and dropping its cached override
 * icon, which is keyed by the item's id. A null item or a null list logs an error and returns
 * false.
 */
package com.garrobex.blackberrylauncher.items.actions;

import java.util.List;

import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.common.Logger;

public class ViewableListRemover implements ListRemover {
    @Override
    public boolean removeFrom(List<LauncherItem> items, LauncherItem viewable) {
        if (viewable == null) {
            Logger.errorMessage("No viewable was passed in");
            return false;
        }

        if (items == null) {
            Logger.errorMessage("No list of viewables was passed in");
            return false;
        }

        viewable.setParent((ItemBase) null);
        if (viewable.hasIconOverride()) {
            IconManager.getInstance().removeCachedIcon(Long.valueOf(viewable.getId()));
        }

        // Returns List.remove's result, so the detachment and icon eviction above happen even when
        // the item was not in the list.
        return items.remove(viewable);
    }
}
