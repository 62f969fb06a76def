/*
 * A strategy for removing an item from a list, reporting whether anything was removed.
 */
package com.garrobex.blackberrylauncher.items.actions;

import java.util.List;

import com.garrobex.blackberrylauncher.items.LauncherItem;

public interface ListRemover {
    boolean removeFrom(List<LauncherItem> items, LauncherItem viewable);
}
