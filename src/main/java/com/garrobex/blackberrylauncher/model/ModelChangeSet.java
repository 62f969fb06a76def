package com.garrobex.blackberrylauncher.model;

import com.garrobex.blackberrylauncher.database.DatabaseOperation;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.workspace.command.ItemCommand;
import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of ItemCommand objects. The commands are stored together in one logical
 * unit so they can be interpreted with respect to each other.
 *
 * enqueue() inserts at the front of the list.
 */
public class ModelChangeSet implements Iterable<ItemCommand> {
    public static final String LOG_TAG = "ModelChangeSet";

    /**
     * A collection of changes, go here.
     */
    private List<ItemCommand> changes = new ArrayList<>();

    /**
     * Retrieve the number of changes in this delta.
     *
     * @return The number of changes in this delta.
     */
    public int size() {
        return changes.size();
    }

    /**
     * Add all commands from the other ModelChangeSet to this one at the provided index.
     *
     * @param pos The position to insert at.
     * @param set The set of changes to add to this one.
     */
    public void addAllAt(int pos, ModelChangeSet set) {
        // Keeps the other set's order and leaves that set unchanged, unlike appendAll.
        this.changes.addAll(pos, set.changes);
    }

    /**
     * Append the given ItemCommand to the end of the list.
     *
     * @param cmd The command to store.
     */
    public void addChange(ItemCommand cmd) {
        // Appends without executing, unlike enqueue, which runs the command and puts it first.
        changes.add(cmd);
    }

    /**
     * Append all changes from the provided ModelChangeSet. Also clears the provided
     * change set.
     *
     * @param set The ModelChangeSet to merge into this one.
     */
    public void appendAll(ModelChangeSet set) {
        for (ItemCommand cmd : set.changes) {
            this.changes.add(cmd);
        }

        // The source is emptied, so a caller copying with this ends up with an empty original.
        set.clear();
    }

    /**
     * Remove all entries from the ModelChangeSet referring to the given item. Note that
     * the item's ID is used for look-up; an equal but not identical entry will match.
     *
     * @param item The item to look for and remove commands for.
     * @return True if any entries were removed, false otherwise.
     */
    public boolean removeChangesFor(LauncherItem item) {
        int orig = this.changes.size();
        Iterator<ItemCommand> iter = this.changes.iterator();

        while (iter.hasNext()) {
            ItemCommand one = iter.next();

            if (one.getItemId() == item.getId()) {
                iter.remove();
            }
        }

        // Compares sizes, so true means at least one command matched.
        return orig != this.changes.size();
    }

    /**
     * Remove all of the ItemCommand objects from this changeset. Note: they will NOT be
     * rolled back.
     */
    public void clear() {
        this.changes.clear();
    }

    /**
     * Execute an ItemCommand and queue it. If the command didn't succeed, this method
     * will NOT queue it, it's just tossed.
     *
     * @param cmd The command to enqueue.
     * @return True if the command executed and was queued.
     */
    public boolean enqueue(ItemCommand cmd) {
        // Runs the command now and records only a success. Newest first lets rollbackAll undo in
        // reverse order.
        if (cmd.execute()) {
            //Add this change at the front of the queue.
            changes.add(0, cmd);
            return true;
        }

        Logger.debugMessage(
                "Failed to execute command. Tossing it. Type="
                        + cmd.getType() + ", item=" + cmd.getItem()
        );
        return false;
    }

    /**
     * Undo all of these changes in list order, then clear them.
     */
    public void rollbackAll() {
        // The list is newest first, so commands are undone in reverse of execution.
        for (ItemCommand cmd : this.changes) {
            cmd.undo();
        }

        //Clear!
        this.changes.clear();
    }

    /**
     * Merge redundant commands for the same item. An add followed by a removal of the same
     * item cancels out, so commands for such items are dropped.
     */
    public void mergeRedundant() {
        if (changes.size() <= 1) {
            return;
        }

        HashMap<Long, ItemCommand> seen = new HashMap<>();
        List<Long> deleted = new ArrayList<>();

        // Walks from the end, oldest first, since enqueue puts new commands at the front.
        for (int i = this.changes.size() - 1; i >= 0; i--) {
            //Grab one at a time, checking its type and who it was for.
            ItemCommand one = this.changes.get(i);

            // Commands without a valid item never enter seen, so the final pass removes them.
            if (!one.hasValidItem()) {
                Logger.debugMessage("Change not executed. Tossing!");
                continue;
            }

            Long key = one.getItemId();

            ItemCommand now = seen.get(key);

            if (now == null) {
                //Keep it, unless the item was already removed and this doesn't add it again.
                if (!deleted.contains(key) || one.getType() == ItemCommand.CommandType.ADD) {
                    // After an add-then-remove pair, later updates or removals of that item are
                    // dropped; only a fresh ADD brings it back.
                    seen.put(key, one);
                }
            } else {
                //Combine the earlier command with this one.
                Logger.debugMessage(now.getName() + " then " + one.getName() + " for " + key);

                ItemCommand.CommandType prev = now.getType();
                ItemCommand.CommandType curr = one.getType();

                switch (prev) {
                    // An UPDATE after an ADD is dropped and the ADD kept.
                    case ADD:
                        //Add followed by removal means neither have any effect!
                        if (curr == ItemCommand.CommandType.REMOVE) {
                            // Example: the list [REMOVE 7, ADD 7], newest first, walks ADD then
                            // REMOVE, and both leave the set.
                            seen.remove(key);

                            deleted.add(key);
                        }
                        break;

                    case REMOVE:
                        //Deleted and then added again?
                        if (curr == ItemCommand.CommandType.ADD) {
                            seen.put(key, one);
                        }
                        break;

                    case UPDATE:
                        //Overwrite it.
                        seen.put(key, one);
                        break;
                }
            }

            now = seen.get(key);
            Logger.debugMessage("Status for " + key + ": " + (now != null ? now.getName() : "(empty)"));
        }

        //Now remove the values that are not in here, based on lookup.
        Iterator<ItemCommand> iter = this.changes.iterator();

        while (iter.hasNext()) {
            ItemCommand one = iter.next();

            // Looked up by value, so a command stays only if it is the one kept for its item.
            if (!seen.containsValue(one)) {
                iter.remove();
            }
        }
    }

    /**
     * Reverse the list of changes, then walk through it and remove any change whose target
     * is a folder or type-1 item seen earlier in the walk.
     */
    public void pruneChildChanges() {
        //Nothing to do?
        if (null == this.changes || this.changes.size() <= 1) {
            return;
        }

        List<Long> added = new ArrayList<>();

        // Walk oldest first; the newest-first order is restored after the walk.
        Collections.reverse(this.changes);

        Iterator<ItemCommand> iter = this.changes.iterator();

        while (iter.hasNext()) {
            ItemCommand change = iter.next();
            ItemBase item = change.getItem();
            long id = item.getId();

            // Folders (type 4) and type-1 items don't get pruned; they are recorded as parents.
            if (4 == item.getItemType() || item.getItemType() == 1) {
                added.add(id);
                continue;
            }

            //Drop changes whose target is one of the recorded parents.
            ItemBase targ = change.getTarget();

            // A change is pruned only if its parent's change came before it in this walk.
            if (null != targ && added.contains(targ.getId())) {
                iter.remove();

                Logger.debugMessage("Pruned a change: " + change.getType() + " Item: " + change.getItemId());
            }
        }

        //Back to newest first.
        Collections.reverse(this.changes);
    }

    /**
     * Retrieve a list of database changes which need to be performed based on these changes.
     *
     * @return A list of operations to perform, in order, to update the model.
     */
    public List<DatabaseOperation> getFlattenedChanges() {
        //Remove redundancy, then structure, and flatten what remains.
        this.mergeRedundant();
        // Order matters: merging reads the newest-first list, and pruning keeps it newest first.
        this.pruneChildChanges();

        List<DatabaseOperation> temp = new ArrayList<>();

        for (ItemCommand one : this.changes) {
            // Inserting at 0 turns the newest-first list into the order the commands ran in: the
            // oldest command's operations come first, and each group keeps its own order.
            temp.addAll(0, one.getChanges());
        }

        return temp;
    }

    @Override
    public Iterator<ItemCommand> iterator() {
        return changes.iterator();
    }
}
