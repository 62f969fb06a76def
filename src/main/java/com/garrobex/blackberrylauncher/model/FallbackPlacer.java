package com.garrobex.blackberrylauncher.model;

import android.util.Pair;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.workspace.command.MoveViewableCommand;

/**
 * The last resort: moves each item in the way to any free spot of the panel outside the target
 * area (GridPanel.findFreeSlot).
 */
public class FallbackPlacer extends PanelPlacer {

    public FallbackPlacer(GridPanel panel, LauncherItem item, int row, int column) {
        super(panel, item, row, column);
    }

    @Override
    protected boolean moveItem(LauncherItem moving) {
        Pair<Integer, Integer> slot = panel.findFreeSlot(moving, item, row, column);
        if (slot == null) {
            return false;
        }
        // findFreeSlot gives (row, column).
        return changes.enqueue(new MoveViewableCommand(moving, slot.second, slot.first));
    }
}
