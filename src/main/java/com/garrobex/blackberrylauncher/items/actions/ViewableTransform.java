/*
 * Maps one launcher item to another item, or to null.
 */
package com.garrobex.blackberrylauncher.items.actions;

import com.garrobex.blackberrylauncher.items.LauncherItem;

public interface ViewableTransform {
    LauncherItem transform(LauncherItem item);
}
