package com.garrobex.blackberrylauncher.model;

import android.graphics.Rect;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.workspace.command.MoveViewableCommand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Given a panel, move an item to a target cell, moving the items in its way first.
 */
public abstract class PanelPlacer {
    /**
     * Set up which panel this is working on, etc.
     */
    protected GridPanel panel;
    protected LauncherItem item;
    protected int row;
    protected int column;

    protected Rect bounds = new Rect();
    /**
     * Kept apart from the caller's set, so a failed move is undone without touching it.
     */
    protected ModelChangeSet changes;

    protected PanelPlacer(GridPanel panel, LauncherItem item, int row, int column) {
        this.panel = panel;
        this.item = item;
        this.row = row;
        this.column = column;
        this.changes = new ModelChangeSet();
    }

    /**
     * Apply the move. On success, the collected changes are merged into the given change set;
     * otherwise they are rolled back.
     *
     * @param set     All of the items in the target area. Or null.
     * @param tomodel The ModelChangeSet we should copy into.
     * @return True on success, false otherwise.
     */
    public boolean tryPlace(HashSet<LauncherItem> set, ModelChangeSet tomodel) {
        boolean result = applyMove(set);
        // A failure can come after earlier conflicts were already moved; those moves are undone
        // here, newest first. On success the commands go ahead of tomodel's.
        if (!result) {
            this.changes.rollbackAll();
        } else {
            //Merge into this changeset.
            tomodel.addAllAt(0, changes);
        }
        return result;
    }


    /**
     * Take the provided set and copy it into a List
     * so we can iterate over it as changes are being made.
     *
     * @param set The set to copy.
     * @return A list holding the same items.
     */
    protected List<LauncherItem> copyToList(HashSet<LauncherItem> set) {
        return new ArrayList<>(set);
    }

    /**
     * Shift the given rectangle by one cell in the given direction.
     *
     * @param rect The rectangle to move.
     * @param dir  The direction to move the rectangle in (1 up, 2 down, 3 left, 4 right).
     * @return True on success, false otherwise.
     */
    protected boolean shiftRect(Rect rect, int dir) {
        switch (dir) {
            case 1:
                // Up lowers top and bottom by 1: (2,3,4,5) becomes (2,2,4,4). Any other direction
                // leaves rect unchanged and returns false.
                rect.set(rect.left, rect.top - 1, rect.right, rect.bottom - 1);
                break;
            case 2:
                rect.set(rect.left, rect.top + 1, rect.right, rect.bottom + 1);
                break;
            case 3:
                rect.set(rect.left - 1, rect.top, rect.right - 1, rect.bottom);
                break;
            case 4:
                rect.set(rect.left + 1, rect.top, rect.right + 1, rect.bottom);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Given an item that is in the way, move it out of the way.
     *
     * @param item The item to move.
     * @return True if the item was able to move.
     */
    protected abstract boolean moveItem(LauncherItem item);

    /**
     * Move the item to the target cell, first moving every conflicting item.
     *
     * @param set The conflicting items, or null to look them up on the panel.
     * @return True if the move was queued, false otherwise.
     */
    protected boolean applyMove(HashSet<LauncherItem> set) {
        if (null == set) {
            // The fit check runs only when no set is given; a supplied set is taken as the full
            // list of conflicts without it.
            if (!this.panel.canFit(this.column, this.row, item.getSpanX(), item.getSpanY())) {
                return false;
            }

            //Get things in here.
            set = panel.getViewablesIn(this.column, this.row, item.getSpanX(), item.getSpanY());

            if (null != set) {
                //The item may overlap its own old position.
                set.remove(item);
            }
        }

        //No conflicts: just move the item.
        if (null == set || set.isEmpty()) {
            return changes.enqueue(new MoveViewableCommand(item, this.column, this.row));
        }

        //Move each conflicting item out of the way first.
        for (LauncherItem one : this.copyToList(set)) {
            //Items of type 999 can't be moved; give up.
            if (one.getItemType() == 999) {
                // Returning here leaves earlier moves queued; execute() rolls them back.
                return false;
            }

            if (!moveItem(one)) {
                return false;
            }
        }

        // The item moves only after every conflict has moved out of the way.
        return changes.enqueue(new MoveViewableCommand(item, this.column, this.row));
    }
}
