/*
 * A picker row for a creator descriptor. Its intent asks the descriptor's component to create a
 * shortcut and passes on any optional extras.
 */
package com.garrobex.shortcuts.picker.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.garrobex.shortcuts.support.ShortcutCreatorDescriptor;

public class ShortcutCreatorItem extends PickerItem implements IntentProvider {
    private final ShortcutCreatorDescriptor descriptor;
    private final Bundle extras;

    public ShortcutCreatorItem(Context context, ShortcutCreatorDescriptor descriptor) {
        this(context, descriptor, null);
    }

    public ShortcutCreatorItem(Context context, ShortcutCreatorDescriptor descriptor, Bundle extras) {
        super(context, ItemType.Creator);
        this.descriptor = descriptor;
        this.extras = extras;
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
        // A fresh intent is built on every call, so extras merged into one result never carry over
        // into the next.
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setComponent(descriptor.component);
        // Null or empty extras are skipped, leaving the plain ACTION_CREATE_SHORTCUT intent.
        if (extras != null && !extras.isEmpty()) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
