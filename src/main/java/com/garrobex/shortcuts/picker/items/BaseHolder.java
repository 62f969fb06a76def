package com.garrobex.shortcuts.picker.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the picker's view holders: the bound item and the listener its clicks go to, both set by
 * {@link ShortcutCreatorAdapter}.
 */
public abstract class BaseHolder extends RecyclerView.ViewHolder {
    public PickerItem item;
    public ItemClickListener listener;

    public BaseHolder(View itemView) {
        super(itemView);
    }
}
