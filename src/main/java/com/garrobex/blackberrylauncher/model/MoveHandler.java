package com.garrobex.blackberrylauncher.model;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.workspace.command.MoveViewableCommand;

/**
 * Move a viewable item directly within the panel layout.
 * <p/>
 * Tracks original location for complete restoration on undo.
 * <p/>
 * Generates UPDATE item command.
 */
public class MoveHandler extends PanelPlacer {

    public MoveHandler(final GridPanel panel, final LauncherItem item, int row, int column) {
        super(panel, item, row, column);
    }

    @Override
    protected boolean moveItem(final LauncherItem moving) {
        // An anchor item without a cell (negative coordinate) gives no position to measure the
        // drop offset from, so nothing moves.
        if (item.getCellX() < 0 || item.getCellY() < 0) {
            return false;
        }

        if (moving.getSpanX() != 1 || moving.getSpanY() != 1) {
            return false; // Only single cell items are moved.
        }

        // Resolve the position isn't occupied by another opaque item.
        final int dropX = column - item.getCellX();
        final int dropY = row - item.getCellY();

        // The destination is the moving item's cell shifted back by the offset; it may only be
        // empty or hold the anchor item itself.
        final LauncherItem hoveredItem = panel.getViewableAt(moving.getCellX() - dropX, moving.getCellY() - dropY);
        if (hoveredItem != null && hoveredItem != item) {
            return false; // Target cell is occupied.
        }

        return changes.enqueue(new MoveViewableCommand(moving, moving.getCellX() - dropX, moving.getCellY() - dropY));
    }
}
