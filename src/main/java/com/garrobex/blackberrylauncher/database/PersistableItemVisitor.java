/*
 * An ItemProcessor that saves an item through the helper when the item's persistable property is
 * true. Items without that flag are passed over, and the return value tells them apart from items
 * that were handled.
 */
package com.garrobex.blackberrylauncher.database;

import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.model.process.ItemProcessor;
import com.garrobex.common.database.LauncherDatabaseHelper;

public class PersistableItemVisitor implements ItemProcessor {
    private LauncherDatabaseHelper database = null;

    public PersistableItemVisitor(final LauncherDatabaseHelper database) {
        this.database = database;
    }

    @Override
    public boolean canRepeat() {
        // Tells the caller not to run this processor again.
        return false;
    }

    @Override
    public boolean process(final ItemBase item) {
        // for each item, ask it to update the row in the table
        Boolean persistable = item.getProperty("persistable");
        // A missing property comes back null and counts as not persistable; checking for null
        // first avoids a NullPointerException when the Boolean is unboxed.
        if (persistable != null && persistable) {
            // Every listed code calls the same save method. A persistable item with any other code
            // is not saved, yet it still returns false.
            switch (item.getItemType()) {
                case 0:
                    database.saveDatabaseItem(item);
                    break;
                case 1:
                    database.saveDatabaseItem(item);
                    break;
                case 2:
                    database.saveDatabaseItem(item);
                    break;
                case 4:
                    database.saveDatabaseItem(item);
                    break;
                case 5:
                    database.saveDatabaseItem(item);
                    break;
                default:
                    break;
            }
            // no more items need to be processed
            return false;
        } else {
            // Non-persistable items return true, the opposite of the saved branch.
            return true;
        }
    }
}
