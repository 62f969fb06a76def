/*
 * Sums the positive getPage() values of visited shortcuts into total and records whether any
 * pinned shortcut was seen; results are read through the getters.
 */
package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;

/**
 * An ItemProcessor for obtaining counts of shortcuts with counts.
 */
public class ItemCounter implements ItemProcessor {

    private int total = 0;
    private boolean itemsFound;

    // "promise" shortcut pinned
    private boolean promiseFound;

    @Override
    public boolean canRepeat() {
        return itemsFound && promiseFound;
    }

    @Override
    public boolean process(ItemBase item) {
        if (item.getItemType() == 0) {
            Shortcut shortcut = (Shortcut) item;
            int number = shortcut.getPage();
            if (number > 0) {
                itemsFound = true;
                total += number;
            }
            if (shortcut.isPinned()) {
                promiseFound = true;
            }
        }
        // Becomes true for every later item, shortcut or not, once one positive value is seen; for
        // pages 2, 0 and 3 total ends at 5.
        return itemsFound;
    }

    public boolean getItemsFound() {
        return itemsFound;
    }

    public boolean getPromiseFound() {
        return promiseFound;
    }

    public int getTotal() {
        return total;
    }
}
