/*
 * Base class for the pages of AvailableItemsFragment's pager. onCreate builds an ItemClickHandler
 * from the activity's fragment manager, tagged with AvailableItemsFragment.SOURCE_TAG, and the
 * click and long-click helpers forward to it.
 */
package com.garrobex.blackberrylauncher;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;

public abstract class BaseTabFragment extends BaseLazyFragment {
    public static final String TAG_NAME = "e";

    protected ItemClickHandler adapter;

    /**
     * Returns false by default, so the pager never clears this tab's scroll offset unless a
     * subclass overrides this.
     */
    public boolean isItemSelectable(final int index) {
        return false;
    }

    protected boolean performItemLongClick(
            final GridPanel panel,
            final ViewableAdapter.ViewableHolder holder,
            final int position) {
        // The accessibility event is sent before the handler runs, and the handler's result is
        // returned with false passed as its last argument.
        holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);

        return adapter.handleLongClick(panel, holder, position, false);
    }

    protected void performItemClick(
            final GridPanel panel,
            final ViewableAdapter.ViewableHolder holder,
            final int position) {
        adapter.handleClick(panel, holder, position);
    }

    /* ====================================================================== *\
        Fragment
    \* ====================================================================== */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getActivity().getFragmentManager();
        adapter = new ItemClickHandler(fragmentManager, AvailableItemsFragment.SOURCE_TAG);
    }
}
