/*
 * A picker row for a permission request. Its label is a string resource resolved on each call, it
 * has no icon, and it exposes the stored request through PermissionProvider.
 */
package com.garrobex.shortcuts.picker.items;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garrobex.common.permissions.PermissionRequest;

public class PermissionItem extends PickerItem implements PermissionProvider {
    private final int labelResId;
    private final PermissionRequest permission;

    public PermissionItem(Context context, int labelResId, PermissionRequest permission) {
        super(context, ItemType.Permission);
        this.labelResId = labelResId;
        this.permission = permission;
    }

    @Override
    public String getLabel() {
        return context.getString(labelResId);
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public PermissionRequest getPermission() {
        return permission;
    }
}
