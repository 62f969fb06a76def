package com.garrobex.blackberrylauncher.model;

import com.garrobex.blackberrylauncher.events.AppListUpdateEvent;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.workspace.command.AddItemCommand;
import com.garrobex.blackberrylauncher.workspace.command.MoveViewableCommand;
import com.garrobex.blackberrylauncher.workspace.command.ReindexPanelCommand;
import com.garrobex.blackberrylauncher.workspace.command.ReindexViewableCommand;
import com.garrobex.blackberrylauncher.workspace.command.RemoveItemCommand;
import com.garrobex.blackberrylauncher.workspace.command.UpdateItemCommand;
import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Collect a number of changes to the screen here.
 */
public class ItemModelEditor {
    public static final String LOG_TAG = "ItemModelEditor";

    /**
     * Commands held here have already run. enqueue puts the newest first, so rollback() undoes
     * them in reverse order of execution.
     */
    private ModelChangeSet changeSet = new ModelChangeSet();

    /**
     * Hand a copy of the given ModelChangeSet to AppListUpdateEvent.
     *
     * @param changes The changes to submit.
     */
    private void submitChanges(ModelChangeSet changes) {
        // Nothing is posted for a null or empty set.
        if (changes != null && changes.size() > 0) {
            // appendAll empties its source, so after posting the caller's set is left empty.
            ModelChangeSet temp = new ModelChangeSet();
            temp.appendAll(changes);

            //Send it.
            AppListUpdateEvent.postLoader(temp);
        }
    }

    public ModelChangeSet getChangeSet() {
        return changeSet;
    }

    public void setChangeSet(ModelChangeSet changeSet) {
        this.changeSet = changeSet;
    }

    /**
     * Re-lay out a folder: the first panel keeps at most maxItems() items, the other panels
     * are emptied and dropped, and the removed items are placed back into the folder.
     *
     * @param folder The folder to re-lay out.
     * @return True if successful, false if some kind of error occurred.
     */
    public boolean relayout(FolderItem folder) {
        // Works in a private editor, so a failure undoes only this call's commands. On success
        // they are placed ahead of this editor's commands, keeping newest first.
        PanelCollection pc = folder.getContents();

        // A folder with no panels is left alone and nothing is queued.
        if (pc.getChildCount() < 1) {
            return false;
        }

        // The spans come from the total item count, taken before any item moves.
        int itemCount = folder.countItems();
        int cols = FolderItem.columnCountFor(itemCount);
        int rows = FolderItem.rowCountFor(itemCount);
        int max = FolderItem.maxItems();

        LinkedList<ItemBase> items = new LinkedList<>();
        LinkedList<GridPanel> empties = new LinkedList<>();

        //For each panel in here...
        ItemModelEditor editor = new ItemModelEditor();
        for (int i = 0; i < pc.getChildCount(); i++) {
            GridPanel panel = pc.getPanel(i);

            if (i == 0) {
                panel.setRows(rows);
                panel.setColumns(cols);

                //If it has more than max, pull the extra items off.
                while (panel.getChildCount() > max) {
                    // Index max is the first item past the ones kept. Each executed removal
                    // shrinks the count and ends the loop in time; a failed one returns instead.
                    ItemBase item = panel.getChild(max);

                    if (!editor.dropItem(item, panel)) {
                        editor.rollback();
                        return false;
                    }

                    items.add(item);
                }
            } else {
                //Ensure pages 2+ are empty.
                while (panel.getChildCount() > 0) {
                    ItemBase item = panel.getChild(0);

                    if (!editor.dropItem(item, panel)) {
                        editor.rollback();
                        return false;
                    }

                    items.add(item);
                }

                // Collected rather than dropped here, so the indices of panels still to visit do
                // not shift.
                empties.add(panel);
            }
        }

        //Drop the empties.
        while (!empties.isEmpty()) {
            if (!editor.dropItem(empties.removeFirst(), pc)) {
                editor.rollback();
                return false;
            }
        }

        //Re-add everything.
        while (!items.isEmpty()) {
            // placeItem fills the folder's last panel and opens a new one whenever it is full, so
            // overflow lands on fresh panels in its original order.
            if (!editor.placeItem(items.removeFirst(), folder)) {
                editor.rollback();
                return false;
            }
        }

        //It worked, merge the changes into this one.
        this.prependChanges(editor.getChangeSet());
        return true;
    }

    /**
     * Rearrange the items of a folder so their cell positions are sequential within each panel.
     * Optionally fills gaps between panels first and drops the panels found empty.
     *
     * @param folder                  The folder to rearrange.
     * @param shouldRemoveEmptyPanels True to fill gaps and remove empty panels from this folder.
     * @return True if successful, false otherwise.
     */
    public boolean rearrangeFolder(FolderItem folder, boolean shouldRemoveEmptyPanels) {
        // Private editor: a failure rolls back only this call, and success puts these commands
        // ahead of this editor's.
        ItemModelEditor editor = new ItemModelEditor();

        int itemCount = folder.countItems();
        int rows = FolderItem.rowCountFor(itemCount);
        int cols = FolderItem.columnCountFor(itemCount);

        List<GridPanel> emptyPanels = new ArrayList<GridPanel>();

        //First, fill gaps.
        if (shouldRemoveEmptyPanels && folder.getContents().getChildCount() > 1) {
            // Stops before the last panel, which has no next panel to pull from. Each pass moves
            // the next panel's first items into this one until it is full.
            for (int i = 0; i < folder.getContents().getChildCount() - 1; i++) {
                GridPanel one = folder.getContents().getPanel(i);

                //Unfilled non-terminal panel?
                if (one.getChildCount() < FolderItem.maxItems()) {
                    GridPanel two = folder.getContents().getPanel(i + 1);

                    //Fill from "two"
                    for (int c = one.getChildCount(); c < FolderItem.maxItems(); c++) {
                        // null means the next panel has run out; the remaining gap stays.
                        ItemBase item = two.getChild(0);

                        if (null == item) {
                            break;
                        }

                        if (!editor.dropItem(item, two) || !editor.placeItem(item, one)) {
                            editor.rollback();
                            return false;
                        }
                    }
                }
            }
        }

        //For each panel in here...
        for (GridPanel panel : folder.getContents()) {
            if (panel.getChildCount() > 0) {
                //Configure the grid size.
                panel.setRows(rows);
                panel.setColumns(cols);

                //For each item...
                for (int i = 0; i < panel.getChildCount(); i++) {
                    LauncherItem item = panel.getViewable(i);
                    // Row-major order: with cols 3, index 4 lands at x 1, y 1.
                    int x = i % cols;
                    int y = i / cols;

                    if (!editor.setCellPosition(item, x, y)) {
                        editor.rollback();
                        return false;
                    }
                }
            } else {
                // Collected, not dropped here, so the collection being iterated is not changed.
                Logger.debugMessage("Remove empty panel from folder, panel idx: " + panel.getPageIndex());
                emptyPanels.add(panel);
            }
        }

        //Remove the panels found empty, if we're supposed to.
        if (shouldRemoveEmptyPanels) {
            for (GridPanel panel : emptyPanels) {
                if (null == panel) {
                    continue;
                }

                // The result is ignored; a panel that can't be dropped stays, and the call still
                // returns true.
                editor.dropItem(panel, folder.getContents());
            }
        }

        //Merge changes upward.
        this.prependChanges(editor.getChangeSet());

        return true;
    }


    /**
     * Queue an update of the item, so its changed state is saved on commit.
     *
     * @param item The item to update.
     * @return True to indicate success. False otherwise.
     */
    public boolean updateItem(ItemBase item) {
        return changeSet.enqueue(new UpdateItemCommand(item));
    }

    /**
     * Move an item from one panel of a folder to another at the given position.
     *
     * @param item      The item to move.
     * @param screen    The folder holding the panels.
     * @param fromPanel The panel the item currently sits in.
     * @param toPanel   The panel to move it to.
     * @param position  The target position.
     * @return True if the command was queued, false otherwise.
     */
    public boolean addItem(ItemBase item, FolderItem screen, GridPanel fromPanel, GridPanel toPanel, int position) {
        return changeSet.enqueue(new ReindexViewableCommand(item, screen, fromPanel, toPanel, position));
    }

    /**
     * Place an item inside the given parent.
     *
     * @param item   The item to add.
     * @param parent The parent to add to.
     * @return True if the item was added successfully. False otherwise.
     */
    public boolean placeItem(ItemBase item, ItemBase parent) {
        //If we're adding to a folder (type 4), ensure space. Create another panel if necessary.
        if (parent.getItemType() == 4) {
            FolderItem folder = (FolderItem) parent;
            PanelCollection pc = folder.getContents();
            GridPanel toAddTo = null;

            // Items always go to the last panel; free slots in earlier panels are not used here.
            if (pc.getChildCount() > 0) {
                toAddTo = pc.getPanel(pc.getChildCount() - 1);
            }

            //No panel, or the last panel is full? Create another and add it to the data model.
            if (toAddTo == null || toAddTo.getChildCount() >= FolderItem.maxItems()) {
                // The panel's add is queued before the item's, so the item's parent exists when
                // its command runs. The panel command's result is not checked.
                toAddTo = new GridPanel.Builder().build();

                // The folder must implement Completable, otherwise this cast throws
                // ClassCastException.
                toAddTo.addListener((Completable) folder);

                changeSet.enqueue(new AddItemCommand(toAddTo, pc));
            }

            return changeSet.enqueue(new AddItemCommand(item, toAddTo));
        }

        return changeSet.enqueue(new AddItemCommand(item, parent));
    }

    /**
     * Queue a ReindexPanelCommand for the given panel.
     *
     * @param panel  The panel.
     * @param parent The index value handed to the command.
     * @return True if the command was queued, false otherwise.
     */
    public boolean removePanel(GridPanel panel, int parent) {
        return changeSet.enqueue(new ReindexPanelCommand(panel, parent));
    }

    /**
     * Given an item (probably on a screen), move it into the given folder.
     *
     * @param item   The item to move.
     * @param folder The folder to move it to.
     * @return True if the item was moved, false otherwise.
     */
    public boolean moveIntoFolder(LauncherItem item, FolderItem folder) {
        //Remove from the current parent.
        ItemBase oldParent = item.getParent();

        if (null != oldParent) {
            // This removal has already executed. If placeItem then fails it stays in the change
            // set until rollback() undoes it.
            changeSet.enqueue(new RemoveItemCommand(item, oldParent));
        }

        //Now attempt to add it to the folder.
        return placeItem(item, folder);
    }

    /**
     * Given an item and a grid position, move this item into this position.
     *
     * @param item The item being repositioned.
     * @param x    The target x position.
     * @param y    The target y position.
     * @return True if successful, false otherwise.
     */
    public boolean setCellPosition(LauncherItem item, int x, int y) {
        // Moves to the current cell are skipped, so nothing is queued for them.
        if (item.getCellY() == y && item.getCellX() == x) {
            //Already there.
            return true;
        }

        //Queue the move.
        return changeSet.enqueue(new MoveViewableCommand(item, x, y));
    }

    /**
     * Submit all queued changes.
     */
    public void commit() {
        //Anything queued up?
        if (changeSet.size() > 0) {
            // submitChanges empties changeSet through appendAll, so a second commit finds nothing
            // to post.
            submitChanges(changeSet);

            Logger.debugMessage("Commit queued. " + this);
        } else {
            Logger.traceMessage("No changes to commit.");
        }
    }

    public void prependChanges(ModelChangeSet changeSet) {
        // Inserted at 0 because these commands ran after the ones already here, and the list keeps
        // newest first.
        this.changeSet.addAllAt(0, changeSet);
    }

    /**
     * Remove an item from its parent.
     *
     * @param item   The item to remove.
     * @param parent The item's parent.
     * @return True if successful, false otherwise.
     */
    public boolean dropItem(ItemBase item, ItemBase parent) {
        // Type 4 is a folder; any other parent takes a plain removal.
        if (parent.getItemType() != 4) {
            boolean result = changeSet.enqueue(new RemoveItemCommand(item, parent));

            // Runs for any non-folder parent inside a folder. Unless that folder holds 2+ items,
            // its last item takes over the folder's cell in the enclosing panel and the folder is
            // dropped.
            if (parent.isInFolder()) {
                //If the folder holds fewer than two items, move its last item onto the folder's panel and drop the folder.
                FolderItem folder = (FolderItem) parent.getFolder();

                if ((!folder.holdsSeveralItems())) {
                    GridPanel panel = ((GridPanel) folder.getParent());
                    if (null != panel) {
                        LauncherItem lastItem = folder.getLastItem();
                        if (null != lastItem) {
                            // The cell is set before the move so the item lands where the folder
                            // was.
                            lastItem.setCellY(folder.getCellY());
                            lastItem.setCellX(folder.getCellX());
                            //Take it out of the folder and place it in this panel.
                            this.dropItem(lastItem, folder);
                            this.placeItem(lastItem, panel);
                        }
                        //Drop the folder from the panel.
                        this.dropItem(folder, panel);
                    }
                }
            }

            // Reflects only the first removal, not the unwrapping steps.
            return result;
        } else {
            //It's a folder. Find the panel which contains it.
            boolean oneChanged = false;
            FolderItem folder = (FolderItem) parent;
            PanelCollection pc = folder.getContents();
            GridPanel selected = null;

            //Stops at the panel holding the item, otherwise ends on the last panel.
            for (int i = 0; i < pc.getChildCount(); i++) {
                selected = pc.getPanel(i);

                if (selected.contains((LauncherItem) item)) {
                    break;
                }
            }

            if (null != selected) {
                //Drop this item from this panel.
                changeSet.enqueue(new RemoveItemCommand(item, selected));

                //If this panel now has zero items, just notify below.
                if (selected.getChildCount() <= 0) {
                    oneChanged = true;
                } else {
                    //Move one item back from each following panel.
                    for (int i = selected.getPageIndex() + 1; i < pc.getChildCount(); i++) {
                        // Page indices must match positions in pc. Each following panel gives its
                        // first item to the last slot of the previous one: with maxItems 9, slot
                        // 8.
                        GridPanel next = pc.getPanel(i);

                        //Move one item over.
                        if (next.getChildCount() > 0) {
                            LauncherItem nextitem = next.getViewable(0);

                            if (null != nextitem) {
                                changeSet.enqueue(
                                        new ReindexViewableCommand(
                                                nextitem,
                                                folder,
                                                next,
                                                selected,
                                                FolderItem.maxItems() - 1
                                        )
                                );
                            }
                        }

                        if (next.getChildCount() == 0) {
                            //It is now empty. Stop here.
                            oneChanged = true;
                            break;
                        }

                        //This one is not empty, keep going and remove an item from this next one too.
                        selected = next;
                    }
                }

                if (oneChanged) {
                    // Listeners are told only when a panel has become empty; plain shifts do not
                    // notify.
                    pc.notifyListeners();
                }
            }

            // This branch returns true whatever the queued commands returned.
            return true;
        }
    }

    /**
     * Undo all queued changes and clear them.
     */
    public void rollback() {
        // Undoes newest first, the reverse of execution order.
        changeSet.rollbackAll();
        changeSet.clear();
    }

    public void clearChanges() {
        // Drops the commands without undoing them; their effects stay applied.
        this.changeSet.clear();
    }


}
