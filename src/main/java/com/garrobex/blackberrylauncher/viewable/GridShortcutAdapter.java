/*
 * Shortcut grid adapter for a staggered grid layout. When a holder is first created, it works out
 * one column's width from the parent's measured width and the layout's span count, then creates
 * the holder as the base adapter does.
 */
package com.garrobex.blackberrylauncher.viewable;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.BaseLazyFragment;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter.ViewableHolder;

/**
 * Shortcut adapter for a staggered grid, measuring the column width on first holder creation
 */
public class GridShortcutAdapter extends ShortcutAdapter {

    private StaggeredGridLayoutManager layoutManager;
    private int columnWidth = -1;

    public GridShortcutAdapter(GridPanel items, StaggeredGridLayoutManager layoutManager, BaseLazyFragment parent, View.OnClickListener clickListener) {
        super(items, parent, clickListener);
        this.layoutManager = layoutManager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public ViewableHolder createHolder(ViewGroup parent, int viewType) {
        // If the parent was not measured yet the result is 0, so the width is computed again on
        // the next holder; for example, 1080 px over 4 spans gives 270.
        if (columnWidth <= 0) {
            columnWidth = parent.getMeasuredWidth() / layoutManager.getSpanCount();
        }
        return super.createHolder(parent, viewType);
    }
}
