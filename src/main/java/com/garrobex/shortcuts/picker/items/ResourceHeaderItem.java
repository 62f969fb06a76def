/*
 * A picker header whose label is a string resource resolved through the context on each getLabel
 * call, so it follows the current locale; it has no icon.
 */
package com.garrobex.shortcuts.picker.items;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceHeaderItem extends PickerItem {
    private final int textResId;

    public ResourceHeaderItem(Context context, int textResId) {
        super(context, ItemType.Header);
        this.textResId = textResId;
    }

    @Override
    public String getLabel() {
        return context.getString(textResId);
    }

    @Override
    public Drawable getIcon() {
        return null;
    }
}
