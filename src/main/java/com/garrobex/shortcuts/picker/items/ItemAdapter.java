/*
 * RecyclerView adapter that shows a list of launcher Shortcut objects as grid cells, all inflated
 * from the viewable layout. The icon scale is read from LauncherPreferences once, in the
 * constructor, and applied on every bind. Each holder draws its icon as the title's top compound
 * drawable and reports clicks on the icon background to the ShortcutClickListener.
 */
package com.garrobex.shortcuts.picker.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.GridSize;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;
import com.garrobex.common.LauncherApplication;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied; getItemCount and bindItem read it directly.
     */
    private List<Shortcut> items;
    private GridSize iconConfig;
    private final ShortcutClickListener listener;

    /**
     * View holder for grids.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements
            ViewableAdapter.IconHolder, ViewableAdapter.TitleHolder {
        /**
         * Taken from the application context, not the view's, and used for the icon size and the
         * loading placeholder.
         */
        protected final Resources resources = LauncherApplication.getAppContext().getResources();
        protected TextView title;
        protected View iconBackground;
        protected Shortcut item;
        protected final int iconSize;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            iconBackground = itemView.findViewById(R.id.icon_background);
            iconSize = resources.getDimensionPixelSize(R.dimen.shortcut_icon_size);
        }

        @Override
        public void onIconLoaded(Drawable d) {
        }

        @Override
        public Drawable getIconDrawable() {
            // Index 1 of getCompoundDrawables is the top drawable, the same slot setIconDrawable
            // fills.
            return title.getCompoundDrawables()[1];
        }

        @Override
        public void setIconDrawable(Drawable d) {
            title.setCompoundDrawables(null, d, null, null);
        }

        @Override
        public TextView getTitleView() {
            return title;
        }

        public void bind(Shortcut item, GridSize iconConfig,
                         final ShortcutClickListener listener) {
            this.item = item;
            title.setText(item.getTitle());
            Drawable d = item.getIconOrDefault();
            // An item with no icon shows the icon_loading placeholder instead.
            if (d == null) {
                d = resources.getDrawable(R.drawable.icon_loading);
            }
            if (d != null) {
                // The icon is a square of the base size times the grid scale, truncated: 48 px at
                // scale 1.25 gives 60, and at scale 0.9 gives 43.
                int s = (int) (iconSize * iconConfig.getScale());
                // Bounds must be set here because setCompoundDrawables, unlike its
                // WithIntrinsicBounds variant, draws with the drawable's existing bounds.
                d.setBounds(0, 0, s, s);
            }
            setIconDrawable(d);

            iconBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's item field at click time, so after the holder is rebound
                    // the click reports the new item.
                    listener.onShortcutSelected(ItemViewHolder.this.item);
                }
            });
        }
    }

    public ItemAdapter(Context context, List<Shortcut> items,
                       ShortcutClickListener listener) {
        this.items = items;
        this.listener = listener;
        iconConfig = LauncherPreferences.getInstance(context).getIconLayout();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // viewType is ignored; every row uses the same layout and holder.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    public void bindItem(final ItemViewHolder holder, final int i) {
        holder.bind(items.get(i), iconConfig, listener);
    }

    public ItemViewHolder inflateViewHolder(final ViewGroup parent, final int i) {
        final View result =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.viewable, parent, false);
        return new ItemViewHolder(result);
    }
}
