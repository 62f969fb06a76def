/*
 * Shows the items of one GridPanel in a RecyclerView. Holder creation and binding go to a
 * ViewableAdapter, and the view type comes from each item. A Completable registered on the panel
 * triggers a full rebind on every change while binding is enabled, and it is removed when the
 * parent fragment is destroyed.
 */
package com.garrobex.blackberrylauncher.viewable;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.BaseLazyFragment;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter.ViewableHolder;

/** Lists the items within a GridPanel as grid cells */
public class ShortcutAdapter extends RecyclerView.Adapter {

    protected ViewableAdapter binder;
    protected GridPanel items;

    private View.OnClickListener clickListener;
    private Completable observer;
    private boolean bindingEnabled = true;

    public ShortcutAdapter(GridPanel panel, BaseLazyFragment parent, View.OnClickListener clickListener) {
        // Uses a new ViewableAdapter when the caller gives none.
        this(panel, parent, new ViewableAdapter(), clickListener);
    }

    public ShortcutAdapter(GridPanel panel, BaseLazyFragment parent, ViewableAdapter binder, View.OnClickListener clickListener) {
        this.items = panel;
        this.binder = binder;
        this.clickListener = clickListener;
        this.observer = new Completable() {
            @Override
            public void onComplete() {
                // bindingEnabled gates only these change notifications, not direct bind calls.
                if (bindingEnabled) notifyDataSetChanged();
            }
        };
        this.items.addListener(observer);
        // With no parent, the observer stays registered until unregisterObserver is called.
        if (parent != null) {
            parent.addDestroyListener(new BaseLazyFragment.DestroyListener() {
                @Override
                public void onDestroy() {
                    ShortcutAdapter.this.unregisterObserver();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.getChildCount();
    }

    @Override
    public int getItemViewType(int position) {
        return items.getViewable(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewableHolder) holder, position);
    }

    public void bindItem(ViewableHolder holder, int position) {
        // The shared click listener is set again on each bind, because recycled views may have
        // belonged to other items.
        binder.bindViewHolder(holder, items.getViewable(position));
        if (holder != null && holder.itemView != null) {
            holder.itemView.setOnClickListener(clickListener);
        }
    }

    public ViewableHolder createHolder(ViewGroup parent, int viewType) {
        // The first argument is passed as null, so the binder creates holders from the parent and
        // the view type alone.
        return binder.createViewHolder(null, parent, viewType);
    }

    public GridPanel getItems() {
        return items;
    }

    public void unregisterObserver() {
        if (items != null) {
            items.removeListener(observer);
        }
    }
}
