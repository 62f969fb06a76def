package com.garrobex.blackberrylauncher.model;

import android.graphics.Rect;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.workspace.command.MoveViewableCommand;

import java.util.HashSet;

/**
 * Pushes each item in the way cell by cell in one direction (1 up, 2 down, 3 left, 4 right) until
 * it reaches a spot that is free, inside the panel and outside the target area.
 */
public class DirectionalPlacer extends PanelPlacer {
    public int direction;

    public DirectionalPlacer(GridPanel panel, LauncherItem item, int row, int column) {
        super(panel, item, row, column);
    }

    @Override
    protected boolean moveItem(LauncherItem moving) {
        final Rect target = new Rect(column, row, column + item.getSpanX(), row + item.getSpanY());
        bounds.set(moving.getCellX(), moving.getCellY(),
                moving.getCellX() + moving.getSpanX(), moving.getCellY() + moving.getSpanY());

        while (shiftRect(bounds, direction)) {
            if (!panel.canFit(bounds.left, bounds.top, moving.getSpanX(), moving.getSpanY())) {
                return false;
            }
            if (Rect.intersects(bounds, target)) {
                continue;
            }

            HashSet<LauncherItem> occupants = panel.getViewablesIn(bounds.left, bounds.top,
                    moving.getSpanX(), moving.getSpanY());
            occupants.remove(moving);
            occupants.remove(item);
            if (occupants.isEmpty()) {
                return changes.enqueue(new MoveViewableCommand(moving, bounds.left, bounds.top));
            }
        }
        return false;
    }
}
