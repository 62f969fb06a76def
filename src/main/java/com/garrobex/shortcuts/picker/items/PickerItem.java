/*
 * Base for every picker row: stores the context and a fixed ItemType, and leaves the label and
 * icon to subclasses.
 */
package com.garrobex.shortcuts.picker.items;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class PickerItem {
    public enum ItemType {
        Header,
        Creator,
        Shortcut,
        DeepLinkShortcutCreator,
        Permission,
    }

    protected final Context context;

    private final ItemType type;

    public PickerItem(Context context, ItemType type) {
        this.context = context;
        this.type = type;
    }

    public abstract String getLabel();

    public abstract Drawable getIcon();

    public ItemType getType() {
        return type;
    }

    /**
     * Delegates to getLabel, so anything that converts an item to a string shows its label.
     */
    @Override
    public String toString() {
        return getLabel();
    }
}
