package com.garrobex.blackberrylauncher.viewable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.BaseLazyFragment;
import com.garrobex.blackberrylauncher.PositionalGridView;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;

/**
 * Adapter for viewing a list of launcher items on the desktop.
 */
public class DesktopAdapter extends LauncherItemAdapter {

    /**
     * Create a desktop apps adapter with the given context
     *
     * @param context
     *            The activity that this adapter is being created from
     * @param items
     *            Items to populate the adapter with
     */
    public DesktopAdapter(Context context, GridPanel items,
            BaseLazyFragment fragment) {
        super(context, new DesktopLayoutProvider(), items, fragment);
    }

    /**
     * The column count is forwarded to setTextLines on the view factory.
     */
    public void setColumns(int columns) {
        viewFactory.setTextLines(columns);
    }

    @Override
    protected void applyLayout(LauncherItem item, View itemView, ViewGroup viewGroup) {
        // Each item is placed at its own stored cell and span, e.g. cell (2, 1) with span 2x1
        // covers columns 2 to 3 of row 1.
        PositionalGridView.GridLayoutParams params = new PositionalGridView.GridLayoutParams();
        params.column = item.getCellX();
        params.row = item.getCellY();
        params.columnSpan = item.getSpanX();
        params.rowSpan = item.getSpanY();
        itemView.setLayoutParams(params);
    }

    /**
     * Labels are shown only while the desktop is editable.
     */
    public void setEditable(boolean editable) {
        viewFactory.setLabelsVisible(editable);
    }

    /**
     * The desktop uses the same layout for base views and shortcuts.
     */
    private static class DesktopLayoutProvider extends ViewableAdapter {
        @Override
        public int getBaseLayout() {
            return R.layout.viewable_desktop;
        }

        @Override
        public int getShortcutLayout() {
            return R.layout.viewable_desktop;
        }
    }
}
