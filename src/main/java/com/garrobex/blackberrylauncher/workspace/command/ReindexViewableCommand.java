package com.garrobex.blackberrylauncher.workspace.command;

import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;

/**
 * Commands the adjustment in order of a LauncherItem inside its layout.
 * <p/>
 * Manipulates the starting point of a viewable, which must be reinserted on undo. On execute, the panels will all be modified to ensure
 * the new index is obtained.
 * <p/>
 * Generates update command to the database.
 * <p/>
 * Note that this command assumes that since a viewable exists in one position in a folder, that it cannot be added to
 * another panel to be simultaneously rendered in another location in the same folder.
 */
public class ReindexViewableCommand extends ItemCommand {
    public static final String LOG_TAG = "ReindexViewable";

    /**
     * The index the viewable originally occupied.
     */
    private int oldIndex;

    /**
     * The new position in the collection this panel should be inserted into.
     */
    private int newIndex;

    /**
     * The folder containing this item.
     */
    private FolderItem layout;
    /**
     * The target where the viewable came from when this command was constructed.
     */
    private GridPanel targetPanel;
    /**
     * Where this command will place the viewable if applied.
     */
    private GridPanel sourcePanel;

    /**
     * Constructor.
     *
     * @param viewable   The viewable item to move.
     * @param layout     The layout containing the items.
     * @param targetPage The target page of the panel.
     * @param sourcePage The page the panel will be moved to.
     * @param newIndex   The new position in the panel page.
     */
    public ReindexViewableCommand(final ItemBase viewable, final FolderItem layout, final GridPanel targetPage, final GridPanel sourcePage, final int newIndex) {
        super(CommandType.UPDATE, viewable);

        this.layout = layout;
        targetPanel = targetPage;
        sourcePanel = sourcePage;

        // Position inside targetPage at construction; revert reinserts the viewable there.
        oldIndex = targetPage.indexOfViewable((LauncherItem)viewable);
        this.newIndex = newIndex;
    }

    /**
     * Moves the viewable around in the layout.
     *
     * @param viewable The viewable to move.
     * @param source   The panel the item shall be removed from.
     * @param target   The panel the item shall be moved into.
     * @param index    The page index to place the item.
     * @return True if successful, false otherwise.
     */
    private boolean moveViewable(final LauncherItem viewable, final GridPanel source, final GridPanel target, final int index) {
        if (source == target) {
            return source.moveViewable(index, viewable);
        }

        // Page indices double as positions in layout.getContents(), since the loops below fetch
        // panels by them.
        int sourceIndex = source.getPageIndex();
        int targetIndex = target.getPageIndex();

        source.removeViewable(viewable);

        // Every page is assumed to share the source page's dimensions; with 4 columns and 5 rows
        // the last slot is index 19.
        final int pageSize = source.getColumns() * source.getRows();

        // Moving forward leaves a hole on the source page, filled by pulling the first viewable of
        // each following page back one page, up to the page before the target.
        if (sourceIndex < targetIndex) {
            // Pull from next pages to fill.
            for (int i = sourceIndex; i <= targetIndex - 1; i++) {
                final GridPanel sourcePage = layout.getContents().getPanel(i);
                final LauncherItem promoted = (LauncherItem)layout.getContents().getPanel(i + 1).removeChildAt(0);

                // A following page with no first child contributes nothing.
                if (promoted != null) {
                    sourcePage.addViewable(promoted);
                }
            }
        } else {
            // Shift down unto previous pages.
            for (int i = sourceIndex; i > targetIndex; i--) {
                // Moving backward, the last viewable of each earlier page is pushed onto the next
                // page, from the source page down to the page after the target.
                final GridPanel previousPage = layout.getContents().getPanel(i - 1);
                final GridPanel sourcePage = layout.getContents().getPanel(i);

                final LauncherItem demoted = (LauncherItem)previousPage.removeChildAt(pageSize - 1);

                // An emptied page takes no insert, so the demoted viewable is appended there.
                if (demoted != null && !sourcePage.insertViewable(0, demoted)) {
                    sourcePage.addViewable(demoted);
                }
            }
        }

        // An index at or past the end appends instead of inserting.
        if (index >= target.getChildCount()) {
            target.addViewable(viewable);
        } else {
            target.insertViewable(index, viewable);
        }

        // A cross-panel move always reports success; the removal result is not checked.
        return true;
    }

    /**
     * Applies the changes represented by this command.
     *
     * @return Returns whether the command was successfully executed.
     */
    @Override
    protected boolean apply() {
        // Moves out of targetPanel, where the viewable was found, into sourcePanel; revert passes
        // the two the other way round with oldIndex.
        return moveViewable((LauncherItem)item, targetPanel, sourcePanel, newIndex);
    }

    /**
     * Undoes the command represented by this object.
     * <p/>
     * This method ensures the object hierarchy consistently reflects the state of the command.
     */
    @Override
    protected void revert() {
        moveViewable((LauncherItem)item, sourcePanel, targetPanel, oldIndex);
    }

    @Override
    public String getName() {
        return LOG_TAG;
    }
}
