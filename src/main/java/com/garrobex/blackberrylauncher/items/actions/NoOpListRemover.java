/*
 * A list remover that never touches the list and always reports false, meaning nothing was
 * removed.
 */
package com.garrobex.blackberrylauncher.items.actions;

import java.util.List;

import com.garrobex.blackberrylauncher.items.LauncherItem;

public class NoOpListRemover implements ListRemover {
    @Override
    public boolean removeFrom(List<LauncherItem> items, LauncherItem viewable) {
        return false;
    }
}
