package com.garrobex.blackberrylauncher.workspace.command;

import com.garrobex.blackberrylauncher.items.ItemBase;

/**
 * Updates an item to reflect changes made to the object hierarchy.
 * <p/>
 * Generates update item command to the database.
 */
public class UpdateItemCommand extends ItemCommand {
    public static final String LOG_TAG = "UpdateItem";

    /**
     * Constructor.
     *
     * @param item The item to update.
     */
    public UpdateItemCommand(final ItemBase item) {
        super(CommandType.UPDATE, item);
    }

    /**
     * Commits the changes represented by this command via the object structure.
     *
     * @return Returns whether the command was successfully executed.
     */
    @Override
    protected boolean apply() {
        // The item is changed before this command runs; always succeeding lets getChanges
        // serialize it. Undo cannot restore the previous values.
        return true;
    }

    @Override
    protected void revert() { }

    @Override
    public String getName() {
        return LOG_TAG;
    }
}
