/*
 * An ItemProcessor that deletes a single launcher item from the database. It reads the item's type
 * code, casts the item to the matching class and calls that class's delete method on the helper it
 * was given.
 */
package com.garrobex.blackberrylauncher.database;

import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.process.ItemProcessor;
import com.garrobex.common.database.LauncherDatabaseHelper;

public class ItemOperationVisitor implements ItemProcessor {
    private LauncherDatabaseHelper database = null;

    public ItemOperationVisitor(final LauncherDatabaseHelper database) {
        this.database = database;
    }

    @Override
    public boolean canRepeat() {
        // Tells the caller not to run this processor again.
        return false;
    }

    @Override
    public boolean process(final ItemBase item) {
        // Each code is tied to the cast in its branch: 0 Shortcut, 1 GridPanel, 2 PanelCollection,
        // 4 FolderItem, 5 WidgetItem. An item whose class doesn't match its code throws
        // ClassCastException.
        switch (item.getItemType()) {
            case 0:
                database.deleteShortcut((Shortcut) item);
                break;
            case 1:
                database.deletePanel((GridPanel) item);
                break;
            case 2:
                database.deleteCollection((PanelCollection) item);
                break;
            case 4:
                database.deleteFolder((FolderItem) item);
                break;
            case 5:
                database.deleteWidget((WidgetItem) item);
                break;
            // Codes such as 3, or any other code not listed, delete nothing.
            default:
                break;
        }
        // no more items need to be processed
        return false;
    }
}
