package com.garrobex.blackberrylauncher.viewable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.BaseLazyFragment;
import com.garrobex.blackberrylauncher.PositionalGridView;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.common.Logger;

/**
 * Adapter for representing a folder on the desktop in an automatic grid layout
 * dependent on the number of children.
 */
public class FolderAdapter extends LauncherItemAdapter {

    /**
     * Derived once in the constructor from the owning folder's item count. It is not recomputed
     * afterwards.
     */
    private int columns;

    /**
     * Create an adapter for a folder containing a list of items.
     *
     * @param context
     *            The activity that this adapter exists in
     * @param items
     *            The grid panel items that will be shown
     */
    public FolderAdapter(Context context, GridPanel items,
            BaseLazyFragment panelFragment) {
        super(context, new FolderLayoutProvider(), items, panelFragment);

        // The panel's own count is the fallback when the panel has no parent or owner, which shows
        // up as the caught NullPointerException.
        int itemLength = items.getChildCount();
        // Prefer the item count of the folder that owns this panel
        try {
            itemLength = ((FolderItem) items.getParent().getParent())
                    .countItems();
        } catch (NullPointerException e) {
            Logger.warnMessage("Unable to get folder from a panel: "
                    + items.getId());
        }
        // Figure out how many columns to arrange the items in
        columns = FolderItem
                .columnCountFor(itemLength);

    }

    @Override
    protected void bindView(int position, View itemView, ViewGroup viewGroup) {
        PositionalGridView.GridLayoutParams params = new PositionalGridView.GridLayoutParams();
        // Items fill rows left to right in index order, e.g. with 3 columns position 7 lands at
        // column 1, row 2.
        params.column = (position % columns);
        params.row = (position / columns);
        params.columnSpan = 1;
        params.rowSpan = 1;
        itemView.setLayoutParams(params);
    }

    @Override
    protected void applyLayout(LauncherItem item, View itemView, ViewGroup viewGroup) {
        PositionalGridView.GridLayoutParams params = new PositionalGridView.GridLayoutParams();
        params.column = (item.getCellX());
        params.row = (item.getCellY());
        params.columnSpan = item.getSpanX();
        params.rowSpan = item.getSpanY();
        itemView.setLayoutParams(params);
    }

    /**
     * Only the shortcut layout is overridden. Other layouts come from ViewableAdapter.
     */
    private static class FolderLayoutProvider extends ViewableAdapter {
        @Override
        public int getShortcutLayout() {
            return R.layout.viewable_folder;
        }
    }
}
