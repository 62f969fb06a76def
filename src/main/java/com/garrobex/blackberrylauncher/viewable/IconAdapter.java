/*
 * Binds AppEntry labels and icons into holders whose icon sits above the title. While binding, it
 * records the current text size and scaled icon size. It reports them to a SizeChangeListener only
 * when position 0 is bound and either value has changed since the last report.
 */
package com.garrobex.blackberrylauncher.viewable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.GridSize;
import com.garrobex.blackberrylauncher.data.AppEntry;
import com.garrobex.common.LauncherApplication;

import java.util.List;

/** Displays a list of entries with icon and title, reporting icon and text size changes */
public class IconAdapter extends RecyclerView.Adapter {

    public interface SizeChangeListener {
        void onSizeChanged(int iconSize, int textSize);
    }

    public static class IconViewHolder extends RecyclerView.ViewHolder implements ViewableAdapter.ItemMarker, ViewableAdapter.IconHolder, ViewableAdapter.TitleHolder {

        public TextView title;
        public ImageView icon;

        /**
         * Resources come from the application instance, not the view's context.
         */
        protected final Resources resources = LauncherApplication.getInstance().getResources();
        protected final int iconSize;

        public IconViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            iconSize = resources.getDimensionPixelSize(R.dimen.shortcut_icon_size);
        }

        @Override
        public Drawable getIconDrawable() {
            // Index 1 of the compound drawables is the top one, where setIconDrawable puts the
            // icon.
            return title.getCompoundDrawables()[1];

        }

        @Override
        public void setIconDrawable(Drawable drawable) {
            title.setCompoundDrawables(null, drawable, null, null);
        }

        /**
         * Left empty; icons are placed when bound, not when a later load finishes.
         */
        @Override
        public void onIconLoaded(Drawable drawable) {

        }

        @Override
        public TextView getTitleView() {
            return title;
        }
    }

    private SizeChangeListener listener;

    private List<AppEntry> items;
    private GridSize iconSource;
    private int iconWidth, textSize;
    private boolean sizeChanged;

    public IconAdapter(Context context, List<AppEntry> items, GridSize iconSource) {
        // The context must implement SizeChangeListener, or this cast throws ClassCastException.
        this.listener = (SizeChangeListener) context;
        this.items = items;
        this.iconSource = iconSource;
    }

    private void bindTitle(IconViewHolder holderBase, AppEntry item) {
        TextView title = holderBase.getTitleView();
        title.setText(item.getLabel());
        int size = (int) title.getTextSize();
        // A size of 0 is ignored, so a view with no text size does not clear the recorded value.
        if (textSize != size && size > 0) {
            textSize = size;
            sizeChanged = true;
        }
    }

    private void bindIcon(IconViewHolder holder, AppEntry item) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            // Entries without an icon show the loading drawable at the same bounds.
            icon = holder.resources.getDrawable(R.drawable.icon_loading);
        }
        if (icon != null) {
            // The base dimension is scaled by the grid size, for example 48 px times 1.25 gives 60
            // px. The drawable's bounds are set because a compound drawable does not size itself.
            int size = (int) (holder.iconSize * iconSource.getScale());
            icon.setBounds(0, 0, size, size);
            if (iconWidth != size && size > 0) {
                iconWidth = size;
                sizeChanged = true;
            }
        }
        holder.setIconDrawable(icon);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPosition((IconViewHolder) holder, position);
    }

    public void bindPosition(IconViewHolder holderBase, int position) {
        bindItem(holderBase, items.get(position), position);
    }

    public void bindItem(IconViewHolder holder, AppEntry item, int position) {
        bindTitle(holder, item);
        bindIcon(holder, item);
        // Changes found at other positions wait until position 0 is bound again before they are
        // reported.
        if (position == 0 && sizeChanged) {
            listener.onSizeChanged(iconWidth, textSize);
            sizeChanged = false;
        }
    }

    /**
     * A null list keeps the current entries, but the icon source is always replaced and every row
     * is rebound.
     */
    public void updateItems(List<AppEntry> items, GridSize iconSource) {
        this.iconSource = iconSource;
        if (items != null) {
            this.items = items;
        }
        notifyDataSetChanged();
    }

    public IconViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewable_desktop, parent, false);
        return new IconViewHolder(view);
    }
}
