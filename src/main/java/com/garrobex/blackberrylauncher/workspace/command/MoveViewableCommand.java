package com.garrobex.blackberrylauncher.workspace.command;

import com.garrobex.blackberrylauncher.items.LauncherItem;

/**
 * Commands the movement of a LauncherItem to a new position in the workspace.
 * <p/>
 * Manipulates the start and end positions of an item, so there is no need to track static pointers to layout changes.
 * Guarantees the state of the item will be restored on undo and re-do.
 * <p/>
 * Generates update command to the database.
 */
public class MoveViewableCommand extends ItemCommand {
    public static final String LOG_TAG = "MoveViewable";

    /**
     * The x and y location where the item originally existed.
     */
    private int origX;
    private int origY;
    /**
     * The x and y location this command will place the item at.
     */
    private int newX;
    private int newY;

    /**
     * Constructor.
     *
     * @param viewable The viewable item to move.
     * @param newX     The new x location.
     * @param newY     The new y location.
     */
    public MoveViewableCommand(final LauncherItem viewable, final int newX, final int newY) {
        super(CommandType.UPDATE, viewable);

        // The original cell is captured at construction, not at apply, so undo restores where the
        // item was when the command was built, even if it moved in between.
        origX = viewable.getCellX();
        origY = viewable.getCellY();
        this.newX = newX;
        this.newY = newY;
    }

    /**
     * Applies the changes represented by this command.
     *
     * @return Returns whether the command was successfully executed.
     */
    @Override
    public boolean apply() {
        ((LauncherItem)item).setCell(newX, newY);
        // No bounds or occupancy check is made; MoveHandler checks the destination cell before
        // enqueuing.
        return true;
    }

    /**
     * Undoes the command represented by this object.
     * <p/>
     * This method ensures the object hierarchy consistently reflects the state of the command.
     */
    @Override
    public void revert() {
        ((LauncherItem)item).setCell(origX, origY);
    }

    @Override
    public String getName() {
        return LOG_TAG;
    }

    /**
     * Gets the viewable item affected by this command.
     *
     * @return Returns the viewable item.
     */
    public LauncherItem getViewable() {
        // The cast holds because the only constructor takes a LauncherItem.
        return (LauncherItem)item;
    }

    /**
     * Gets the original x location of the item.
     *
     * @return Returns the original x.
     */
    public int getOrigX() {
        return origX;
    }

    /**
     * Gets the original y location of the item.
     *
     * @return Returns the original y.
     */
    public int getOrigY() {
        return origY;
    }
}
