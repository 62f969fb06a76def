package com.garrobex.blackberrylauncher.viewable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.BaseLazyFragment;
import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@link ArrayAdapter} class used for displaying launcher items on any view.
 * You must be able to provide a {@link ViewableAdapter} and a
 * {@link BaseLazyFragment} for this adapter to work properly.
 */
public abstract class LauncherItemAdapter extends
        ArrayAdapter<LauncherItem> implements
        ViewableAdapter.ViewableFactory {

    /** Responsible for returning available resources in view. */
    protected ViewableAdapter viewFactory;
    protected GridPanel items;
    private Completable itemListener;

    /**
     * Instantiate a new adapter for viewing launcher items.
     *
     * @param context
     *            Context where adapter view exists
     * @param viewFactory
     *            Factory of ViewableAdapter for providing resources
     * @param items
     *            Panel items to display
     */
    public LauncherItemAdapter(Context context, ViewableAdapter viewFactory,
            GridPanel items, BaseLazyFragment panelFragment) {
        // Starts with an empty list. setItems() then copies the panel in and attaches the change
        // listener.
        this(context, new ArrayList<LauncherItem>());
        this.viewFactory = viewFactory;
        setItems(items);
        // Without this hook the panel would keep the listener, and through it this adapter, after
        // the fragment is gone.
        panelFragment.addDestroyListener(
                new BaseLazyFragment.DestroyListener() {
                    @Override
                    public void onDestroy() {
                        unregisterListener();
                    }
                });
    }

    /**
     * Create an adapter for populating a view with launcher items
     *
     * @param context
     *            The activity that this adapter exists in
     * @param items
     *            List of objects that will be shown in the view.
     */
    private LauncherItemAdapter(Context context, List<LauncherItem> items) {
        super(context, 0, 0, items);
    }

    /**
     * Load items from {@link GridPanel} into this adapter.
     *
     * @param panel
     *            Panel to retrieve items from
     */
    private void loadItems(GridPanel panel) {
        // Notification is off so clear() and each add() do not trigger a refresh per item. The
        // caller notifies once afterwards.
        setNotifyOnChange(false);
        clear();
        if (panel.getChildCount() > 0) {
            // Items are collected into an array first, so no add() runs while the panel iterator
            // is still open.
            LauncherItem[] result = new LauncherItem[panel.getChildCount()];
            int i = 0;
            Iterator<LauncherItem> it = panel.iterator();
            while (it.hasNext()) {
                LauncherItem item = it.next();
                result[i] = item;
                ++i;
            }
            for (LauncherItem item : result) {
                add(item);
            }
        }
        setNotifyOnChange(true);

    }

    /**
     * Load the {@link GridPanel} for content into adapter.
     */
    private void setItems(GridPanel items) {
        this.items = items;
        loadItems(items);
        // Any completion from the panel tree reloads the whole item list through
        // notifyDataSetChanged().
        itemListener = new Completable() {
            @Override
            public void onComplete() {
                notifyDataSetChanged();
            }
        };
        this.items.addListener(itemListener);
    }

    /**
     * Builds a fresh view with no recycling and applies the item's layout params.
     */
    @Override
    public ViewableAdapter.ViewableHolder createHolder(LauncherItem shortcut,
            ViewGroup viewGroup) {
        ViewableAdapter.ViewableHolder holder = buildViewHolder(
                shortcut, null, viewGroup);
        applyLayout(shortcut, holder.itemView, viewGroup);
        return holder;
    }

    public GridPanel getItems() {
        return items;
    }

    /**
     * Appropriately apply any item positioning.
     *
     * @param stackPosition  Position of this item in the stack
     * @param childView  The view associated with this item
     * @param parent The overall view that this item belongs to
     */
    protected void bindView(int stackPosition, View childView, ViewGroup parent) {
        LauncherItem item = getItem(stackPosition);
        applyLayout(item, childView, parent);
    }

    /**
     * Apply intended layout for particular group items contained in.
     *
     * @param item
     *            Launcher item
     * @param viewGroup
     *            Parent group containing the item
     */
    protected abstract void applyLayout(LauncherItem item, View itemView, ViewGroup viewGroup);

    /**
     * Create a new reference or recycle the left reference if possible.
     */
    public ViewableAdapter.ViewableHolder buildViewHolder(LauncherItem item,
                                                          View view,
                                                          ViewGroup viewGroup) {
        ViewableAdapter.ViewableHolder holder;

        // Widgets are shown through their host view
        if (item.getItemType() == 5) {
            WidgetItem widgetItem = (WidgetItem) item;
            View hostView = widgetItem.getHostView();
            if (hostView == null) {
                // Requires the adapter context to be a MainActivity, or the cast throws.
                hostView = ((MainActivity) getContext()).createHostView(
                        widgetItem);
            }
            if (hostView == null) {
                hostView = widgetItem.containerView;
                Logger.infoMessage("Using promise widget view for "
                        + widgetItem.getComponentName().flattenToString());
            }
            if (hostView == null && !widgetItem.isReserved()) {
                // We can't make a host view so show an error
                hostView = LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(R.layout.viewable_widget_error, viewGroup,
                                false);
                // The error view is stored on the item, so the next bind reuses it through the
                // stored-view step.
                widgetItem.containerView = hostView;

                Logger.errorMessage("Widget host view is null.");
            } else if (hostView == null && widgetItem.isReserved()) {
                View widgetView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.viewable_widget_placeholder,
                                viewGroup, false);

                widgetItem.containerView = widgetView;
                hostView = widgetView;

                Logger.infoMessage("Inflating promise widget view for "
                        + widgetItem.getComponentName().flattenToString());

                TextView textView = (TextView) widgetView
                        .findViewById(R.id.item_widget_placeholder_text);
                textView.setText("");
            }

            holder = viewFactory.createViewHolder(hostView, viewGroup,
                    item.getItemType());
        } else {
            holder = viewFactory.createViewHolder(view, viewGroup,
                    item.getItemType());
        }

        viewFactory.bindViewHolder(holder, item);
        // The view is tagged with its item so listeners can find the item from the view.
        holder.itemView.setTag(item);

        return holder;
    }

    /**
     * Safe to call more than once. Does nothing before items are set.
     */
    public void unregisterListener() {
        if (items != null) {
            items.removeListener(itemListener);
        }
    }

    public ViewableAdapter getViewFactory() {
        return viewFactory;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Only getView() is supported. Drop-down use always throws.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewableAdapter.ViewableHolder holder = buildViewHolder(
                getItem(position), convertView, parent);
        bindView(position, holder.itemView, parent);
        return holder.itemView;
    }

    @Override
    public void notifyDataSetChanged() {
        if (items != null) {
            loadItems(items);
        }
        super.notifyDataSetChanged();
    }
}
