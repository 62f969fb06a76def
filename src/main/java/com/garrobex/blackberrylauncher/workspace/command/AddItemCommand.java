package com.garrobex.blackberrylauncher.workspace.command;

import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.actions.ViewableCleanup;

/**
 * Adds or inserts an item into the workspace.
 * <p/>
 * Supports undoing by removing the specified item from its target.
 * <p/>
 * Generates add item command to the database.
 */
public class AddItemCommand extends ItemCommand {
    public static final String LOG_TAG = "AddItem";

    /**
     * Constructor.
     *
     * @param item   The item to add.
     * @param target Where the item was added.
     */
    public AddItemCommand(final ItemBase item, final ItemBase target) {
        super(CommandType.ADD, item, target);

        // Item is a shortcut.
        if (item.getItemType() == 0) {
            final Shortcut shortcut = (Shortcut)item;
            shortcut.setRefresher(new ViewableCleanup(shortcut));
        }
    }

    @Override
    protected boolean apply() {
        return insertIntoTarget();
    }

    @Override
    protected void revert() {
        // The removal result is ignored; undo clears the applied flag regardless.
        removeFromTarget();
    }

    @Override
    public String getName() {
        return LOG_TAG;
    }
}
