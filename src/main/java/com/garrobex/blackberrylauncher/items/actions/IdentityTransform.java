/*
 * A transform that hands back the very instance it receives, null included.
 */
package com.garrobex.blackberrylauncher.items.actions;

import com.garrobex.blackberrylauncher.items.LauncherItem;

public class IdentityTransform implements ViewableTransform {
    @Override
    public LauncherItem transform(LauncherItem item) {
        return item;
    }
}
