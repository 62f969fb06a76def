package com.garrobex.blackberrylauncher.items.actions;

import com.garrobex.blackberrylauncher.items.LauncherItem;

/**
 * Transform that always yields null, whatever item it is given.
 */
public class NullTransform implements ViewableTransform {
    @Override
    public LauncherItem transform(LauncherItem item) {
        return null;
    }
}
