/*
 * Wraps a legacy shortcut intent and reads the label and icon from its extras. getIntent returns
 * that wrapped intent itself. The suggestion kind is stored only for callers to read back.
 */
package com.garrobex.shortcuts.picker.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * An app suggested for a key; its label and icon come from the legacy shortcut it holds.
 */
public class ApplicationPickerItem extends PickerItem implements ShortcutSuggestion {
    private final Intent legacyShortcut;
    private final PickerItemType suggestion;

    public ApplicationPickerItem(Context context, Intent legacyShortcut, PickerItemType suggestion) {
        super(context, ItemType.Shortcut);
        this.legacyShortcut = legacyShortcut;
        this.suggestion = suggestion;
    }

    public PickerItemType getSuggestion() {
        return suggestion;
    }

    @Override
    public String getLabel() {
        // Returns null when the shortcut has no name extra.
        return legacyShortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
    }

    @Override
    public Drawable getIcon() {
        // A missing icon gives a null Drawable, which the adapter tolerates.
        Bitmap icon = legacyShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        return icon != null ? new BitmapDrawable(context.getResources(), icon) : null;
    }

    @Override
    public Intent getIntent() {
        // Returns the same object this item holds, not a copy, so a caller's changes alter the
        // item too.
        return legacyShortcut;
    }
}
