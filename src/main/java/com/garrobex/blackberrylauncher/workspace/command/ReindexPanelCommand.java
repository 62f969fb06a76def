package com.garrobex.blackberrylauncher.workspace.command;

import com.garrobex.blackberrylauncher.items.GridPanel;

/**
 * Commands the adjustment in order of a GridPanel inside its collection.
 * <p/>
 * Manipulates the starting point of a panel, which must be reinserted on undo. On execute, the panel will be moved to
 * the new index.
 * <p/>
 * Generates update command to the database.
 */
public class ReindexPanelCommand extends ItemCommand {
    public static final String LOG_TAG = "ReindexPanel";

    /**
     * The index of the panel prior to this command.
     */
    private int oldIndex;

    /**
     * The new position in the collection this panel should be inserted into.
     */
    private int newIndex;

    /**
     * Constructor.
     *
     * @param panel   The panel to move.
     * @param newPage The new page order of the panel.
     */
    public ReindexPanelCommand(final GridPanel panel, final int newPage) {
        super(CommandType.UPDATE, panel);

        // The old index is read at construction, so undo restores the index the panel had then,
        // not the one it had when apply ran.
        oldIndex = panel.getPageIndex();
        newIndex = newPage;
    }

    /**
     * Applies the changes represented by this command.
     *
     * @return Returns whether the command was successfully executed.
     */
    @Override
    protected boolean apply() {
        ((GridPanel)item).setPageIndex(newIndex);

        // Only this panel's page index changes; other panels in the collection keep theirs, so two
        // panels can share an index unless other commands adjust them.
        return true;
    }

    /**
     * Undoes the command represented by this object.
     * <p/>
     * This method ensures the object hierarchy consistently reflects the state of the command.
     */
    @Override
    protected void revert() {
        ((GridPanel)item).setPageIndex(oldIndex);
    }

    @Override
    public String getName() {
        return LOG_TAG;
    }
}
