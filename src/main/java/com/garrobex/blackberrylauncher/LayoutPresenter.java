package com.garrobex.blackberrylauncher;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;

/**
 * Maps a click or long click on an item view of a RecyclerView to the item's holder and adapter
 * position, and hands both to the content callback. The click listener is given to the adapter,
 * which sets it on every bound item view; long clicks are set on the item views while attached.
 * Nothing reaches the callback between detach and the next attach.
 */
public class LayoutPresenter {

    private ContentCallback contentCallback;

    private SortCallback sortCallback;

    private RecyclerView recyclerView;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ViewableAdapter.ViewableHolder holder = findHolder(view);
            if (holder != null && contentCallback != null) {
                contentCallback.onItemClick(holder, holder.getAdapterPosition());
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final ViewableAdapter.ViewableHolder holder = findHolder(view);
            return holder != null && contentCallback != null
                    && contentCallback.onItemLongClick(holder, holder.getAdapterPosition());
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener childListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    view.setOnLongClickListener(longClickListener);
                    if (sortCallback != null && sortCallback.allowsSelection()) {
                        view.setFocusable(true);
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                    view.setOnLongClickListener(null);
                }
            };

    /**
     * Null for a view outside the attached list, for a holder of another type, and for a holder
     * that has no adapter position (removed or not laid out yet).
     */
    private ViewableAdapter.ViewableHolder findHolder(View view) {
        if (recyclerView == null) {
            return null;
        }
        final RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(view);
        if (!(holder instanceof ViewableAdapter.ViewableHolder)
                || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return null;
        }
        return (ViewableAdapter.ViewableHolder) holder;
    }

    public void setContentCallback(ContentCallback contentCallback) {
        this.contentCallback = contentCallback;
    }

    public void setSortCallback(SortCallback sortCallback) {
        this.sortCallback = sortCallback;
    }

    public SortCallback getSortCallback() {
        return sortCallback;
    }

    /**
     * The click listener the adapters set on their item views.
     */
    public View.OnClickListener getObserver() {
        return clickListener;
    }

    /**
     * Starts delivering the clicks of this list's items. A previous list is detached first.
     */
    public void attach(RecyclerView recyclerView) {
        detach();
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(childListener);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            childListener.onChildViewAttachedToWindow(recyclerView.getChildAt(i));
        }
    }

    public void detach() {
        if (recyclerView == null) {
            return;
        }
        recyclerView.removeOnChildAttachStateChangeListener(childListener);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            childListener.onChildViewDetachedFromWindow(recyclerView.getChildAt(i));
        }
        recyclerView = null;
    }

    public interface ContentCallback {
        void onItemClick(ViewableAdapter.ViewableHolder holder, int position);

        /** Not consumed unless overridden. */
        default boolean onItemLongClick(ViewableAdapter.ViewableHolder holder, int position) {
            return false;
        }
    }

    /**
     * Hooks for screens whose list content changes under them; each does nothing unless
     * overridden.
     */
    public interface SortCallback {
        /** Whether the item views may take focus, so keys can select them. */
        default boolean allowsSelection() {
            return false;
        }

        /** The shown shortcuts changed: reload them and lay out again. */
        default void onShortcutsChanged() {
        }

        /** The shown shortcuts need reloading only. */
        default void onShortcutsReloaded() {
        }
    }
}
