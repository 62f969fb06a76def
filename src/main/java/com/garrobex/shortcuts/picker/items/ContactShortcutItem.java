package com.garrobex.shortcuts.picker.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A contact suggested for a key. Its legacy shortcut wraps the intent of
 * SuggestedContactShortcutCreator, which is started for a result to choose how to reach the
 * contact.
 */
public class ContactShortcutItem extends PickerItem implements IntentProvider {
    private final Intent legacyShortcut;

    public ContactShortcutItem(Context context, Intent legacyShortcut) {
        super(context, ItemType.Shortcut);
        this.legacyShortcut = legacyShortcut;
    }

    @Override
    public String getLabel() {
        return legacyShortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
    }

    @Override
    public Drawable getIcon() {
        Bitmap icon = legacyShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        return icon != null ? new BitmapDrawable(context.getResources(), icon) : null;
    }

    @Override
    public Intent createIntent() {
        return legacyShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }
}
