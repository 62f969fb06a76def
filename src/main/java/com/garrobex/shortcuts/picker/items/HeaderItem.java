/*
 * A picker header whose label is the fixed text passed in and whose icon is always null.
 */
package com.garrobex.shortcuts.picker.items;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class HeaderItem extends PickerItem {
    private final String text;

    public HeaderItem(Context context, String text) {
        super(context, ItemType.Header);
        this.text = text;
    }

    @Override
    public String getLabel() {
        return text;
    }

    @Override
    public Drawable getIcon() {
        return null;
    }
}
