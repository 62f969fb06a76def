/*
 * A header row in the picker that also yields an intent: its label and icon come from the creator
 * descriptor, and selecting it asks the descriptor's component to create a shortcut.
 */
package com.garrobex.shortcuts.picker.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.garrobex.shortcuts.support.ShortcutCreatorDescriptor;

public class CreatorHeaderItem extends PickerItem implements IntentProvider {
    private final ShortcutCreatorDescriptor descriptor;

    public CreatorHeaderItem(Context context, ShortcutCreatorDescriptor descriptor) {
        super(context, ItemType.Header);
        this.descriptor = descriptor;
    }

    @Override
    public String getLabel() {
        return descriptor.getLabel(context.getPackageManager());
    }

    @Override
    public Drawable getIcon() {
        return descriptor.getIcon(context.getPackageManager());
    }

    @Override
    public Intent createIntent() {
        // Unlike ShortcutCreatorItem, no extras are ever added here.
        return new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setComponent(descriptor.component);
    }
}
