package com.garrobex.blackberrylauncher.workspace.command;

import com.garrobex.blackberrylauncher.database.DatabaseOperation;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.model.process.DeleteQueryCollector;
import com.garrobex.blackberrylauncher.model.process.DeleteQuerySource;
import com.garrobex.blackberrylauncher.model.process.ItemProcessor;
import com.garrobex.blackberrylauncher.model.process.ModelSerializer;

import java.util.Collections;
import java.util.List;

/**
 * Commands the add, remove or update an item in the workspace.
 * <p/>
 * Generates add, update or delete item command to the database.
 */
public abstract class ItemCommand {

    /**
     * What type of command this object represents.
     */
    public enum CommandType {
        ADD, REMOVE, UPDATE
    }

    /**
     * The type of modification represented by this command.
     */
    private CommandType type;

    /**
     * Whether the command was successfully applied.
     */
    protected boolean applied = false;

    /**
     * The item this command will modify - Always assumed to be the 'new' item to be replaced by redo.
     */
    protected ItemBase item;
    /**
     * Where the command is occurring (Mainly used for Add/Remove commands)
     */
    protected ItemBase target;

    /**
     * Constructor.
     *
     * @param type The type of command (add, remove, update).
     * @param item The item to modify.
     */
    protected ItemCommand(final ItemCommand.CommandType type, final ItemBase item) {
        this.type = type;
        this.item = item;
    }

    /**
     * Constructor.
     *
     * @param type   The type of command (add, remove, update).
     * @param item   The item to modify.
     * @param target Where the command is occurring.
     */
    protected ItemCommand(final ItemCommand.CommandType type, final ItemBase item, final ItemBase target) {
        // Commands built with the two-argument constructor leave target null, so they must not
        // reach insertIntoTarget or removeFromTarget, which dereference it.
        this(type, item);
        this.target = target;
    }

    /**
     * Applies the changes to the item represented by this command.
     *
     * @return Returns whether the command was successfully executed.
     */
    protected abstract boolean apply();

    /**
     * Reverts any changes represented by this command.
     */
    protected abstract void revert();

    /**
     * Gets the name of the command (used for logging).
     *
     * @return Returns the name of the command.
     */
    public abstract String getName();

    /**
     * Gets the type of command this represents.
     *
     * @return Returns the command type.
     */
    public final CommandType getType() {
        return type;
    }

    /**
     * Gets the item id affected by this command.
     *
     * @return Returns the item id, or -1 if there is no item specified.
     */
    public final long getItemId() {
        return item != null ? item.getId() : -1;
    }

    /**
     * Gets the item affected by this command.
     *
     * @return Returns the item instance, or null if there is no current item.
     */
    public final ItemBase getItem() {
        return item;
    }

    /**
     * Gets the item targeted by this command.
     *
     * @return Returns the item instance, or null if there is no current item.
     */
    public final ItemBase getTarget() {
        return target;
    }

    /**
     * Gets whether the command represented by this object was successfully applied.
     *
     * @return Returns true if the command was successfully applied by the most recent call to apply.
     */
    public final boolean isApplied() {
        return applied;
    }

    /**
     * Executes the command represented by this object.
     * <p/>
     * This method ensures the object hierarchy consistently reflects the state of the command.
     *
     * @return Returns whether the command was successfully executed.
     */
    public final boolean execute() {
        // Only a successful apply sets the flag; only undo clears it.
        if (apply()) {
            applied = true;
        }
        return applied;
    }

    /**
     * Reverts the command represented by this object.
     * <p/>
     * This method ensures the object hierarchy consistently reflects the state of the command.
     */
    public final void undo() {
        // Revert runs only after a successful apply; the flag is cleared either way, so repeated
        // undo calls do nothing more.
        if (applied) {
            revert();
        }
        applied = false;
    }

    /**
     * Gets whether the command is in a state where it can be undone.
     *
     * @return Returns true if the command can be undone.
     */
    protected final boolean canUndo() {
        // Gates getChanges: nothing is written to the database for a command that is not applied
        // or whose item fails the validity check.
        return applied && hasValidItem();
    }

    /**
     * Check if our item is valid
     *
     * @return True if our item is valid, false otherwise
     */
    public boolean hasValidItem() {
        // An applied add or update leaves the item attached to a parent; RemoveItemCommand
        // overrides this to require the opposite.
        return item != null && item.getParent() != null;
    }

    /**
     * Schedules changes accumulated by this command.
     *
     * @return Collection encapsulating all database operations to commit this command.
     */
    public final List<DatabaseOperation> getChanges() {
        if (canUndo()) {
            ItemProcessor processor;

            // ADD and UPDATE serialize the item tree; REMOVE collects delete queries for it.
            if (type == ItemCommand.CommandType.ADD || type == ItemCommand.CommandType.UPDATE) {
                processor = new ModelSerializer();
            } else {
                processor = new DeleteQueryCollector();
            }

            item.visitItems(processor);

            // Both processor types are read through DeleteQuerySource; a processor that does not
            // implement it throws ClassCastException here.
            return ((DeleteQuerySource)processor).getDeleteQueries();
        }
        return Collections.emptyList();
    }

    /**
     * Inserts the item into the target item.
     *
     * @return True if the item was inserted, false otherwise.
     */
    protected boolean insertIntoTarget() {
        boolean inserted = false;

        // Item type 1 is a panel and 2 a panel collection; any other target inserts nothing and
        // reports failure. A panel added to a collection of 3 panels gets page index 3, the end.
        if (target.getItemType() == 1) {
            // Target is a panel holding viewables.
            inserted = ((GridPanel)target).addViewable((LauncherItem)item);
        } else if (target.getItemType() == 2) {
            // Target is a collection of panels.
            ((GridPanel)item).setPageIndex(target.getChildCount());
            inserted = ((PanelCollection)target).addPanel((GridPanel)item);
        }

        return inserted;
    }

    /**
     * Removes the item from the target item.
     *
     * @return True if removed, false otherwise.
     */
    protected boolean removeFromTarget() {
        boolean removed = false;

        // Any other target type removes nothing and reports failure. Unlike insertion, no page
        // index is set here.
        if (target.getItemType() == 1) {
            // Target is a panel holding viewables.
            removed = ((GridPanel)target).removeViewable((LauncherItem)item);
        } else if (target.getItemType() == 2) {
            // Target is a collection of panels.
            removed = ((PanelCollection)target).removePanel((GridPanel)item);
        }

        return removed;
    }
}
