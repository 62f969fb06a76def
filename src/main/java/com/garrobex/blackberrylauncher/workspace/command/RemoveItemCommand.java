package com.garrobex.blackberrylauncher.workspace.command;

import com.garrobex.blackberrylauncher.items.ItemBase;

/**
 * Removes or deletes an item from the workspace.
 * <p/>
 * Supports undoing by inserting the item back into its source.
 * <p/>
 * Generates delete item command to the database.
 */
public class RemoveItemCommand extends ItemCommand {
    public static final String LOG_TAG = "RemoveItem";

    /**
     * Constructor.
     *
     * @param item   The item to remove.
     * @param source The current source location of the item.
     */
    public RemoveItemCommand(final ItemBase item, final ItemBase source) {
        super(CommandType.REMOVE, item, source);
    }

    /**
     * Applies the changes represented by this command.
     *
     * @return Returns whether the command was successfully executed.
     */
    @Override
    public boolean apply() {
        return removeFromTarget();
    }

    /**
     * Undoes the command represented by this object.
     * <p/>
     * This method ensures the object hierarchy consistently reflects the state of the command.
     */
    @Override
    public void revert() {
        // Reinsertion goes through insertIntoTarget, so a removed panel comes back with page index
        // equal to the current panel count, at the end rather than its old place.
        insertIntoTarget();
    }

    @Override
    public String getName() {
        return LOG_TAG;
    }

    @Override
    public boolean hasValidItem() {
        // Inverse of the base rule: after a successful removal the item has no parent, and only
        // then does getChanges emit delete queries.
        return item != null && item.getParent() == null;
    }
}
