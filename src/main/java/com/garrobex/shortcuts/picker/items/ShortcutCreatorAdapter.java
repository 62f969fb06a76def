/*
 * Maps each item's type ordinal to one of three holder kinds: header, permission prompt, or
 * icon-over-title. Binding stores the item and the shared click listener on the holder. For
 * prompts and titles, the holder itself is set as the row's click listener, so it can pass the
 * click on with the item.
 */
package com.garrobex.shortcuts.picker.items;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.R;

import java.util.List;

/**
 * Shows picker items: headers, permission prompts, and creators or shortcuts as an icon over a
 * title. The view type is the item's {@link PickerItem.ItemType} ordinal, -1 when it has none.
 */
public class ShortcutCreatorAdapter extends RecyclerView.Adapter<BaseHolder> {
    private final Activity activity;
    private final List<PickerItem> items;
    private final ItemClickListener listener;
    /**
     * Read once, in pixels, and used as both the width and the height of every title icon.
     */
    private final int iconSize;

    public ShortcutCreatorAdapter(Activity activity, List<PickerItem> items, ItemClickListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        // The resource lookup needs the activity, which the constructor receives, so it is done
        // here once rather than on every bind.
        iconSize = activity.getResources().getDimensionPixelSize(R.dimen.shortcut_icon_size);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position, a null item, or an item with no type all give -1.
        // onCreateViewHolder then falls through to a title holder for it.
        PickerItem item = position >= 0 && position < items.size() ? items.get(position) : null;
        return item != null && item.getType() != null ? item.getType().ordinal() : -1;
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Any view type other than Header or Permission, including -1, gets a TitleViewHolder.
        if (viewType == PickerItem.ItemType.Header.ordinal()) {
            return new HeaderViewHolder(inflater.inflate(R.layout.picker_item_header, parent, false));
        } else if (viewType == PickerItem.ItemType.Permission.ordinal()) {
            return new PermissionPromptViewHolder(inflater.inflate(R.layout.picker_item_permission_prompt, parent, false));
        }
        return new TitleViewHolder(inflater.inflate(R.layout.picker_item_title, parent, false));
    }

    @Override
    public void onBindViewHolder(final BaseHolder holder, int position) {
        // The list is the caller's and is read on every call; the adapter keeps no copy of its
        // own.
        PickerItem item = items.get(position);
        holder.item = item;
        holder.listener = listener;
        // Headers get no click listener, so tapping one does nothing.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).title.setText(item.getLabel());
        } else if (holder instanceof PermissionPromptViewHolder) {
            ((PermissionPromptViewHolder) holder).promptText.setText(item.getLabel());
            holder.itemView.setOnClickListener((PermissionPromptViewHolder) holder);
        } else if (holder instanceof TitleViewHolder) {
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            titleHolder.title.setText(item.getLabel());
            Drawable icon = item.getIcon();
            // setCompoundDrawables draws with the drawable's own bounds, so these bounds must be
            // set or the icon may not show at the intended size.
            if (icon != null) {
                icon.setBounds(0, 0, iconSize, iconSize);
            }
            // Passing null clears the top drawable a recycled holder may still carry from another
            // item.
            titleHolder.title.setCompoundDrawables(null, icon, null, null);
            holder.itemView.setOnClickListener(titleHolder);
        }
    }
}
