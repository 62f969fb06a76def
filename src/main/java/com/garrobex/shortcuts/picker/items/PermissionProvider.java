/*
 * Implemented by picker items that carry a permission request to act on when chosen.
 */
package com.garrobex.shortcuts.picker.items;

import com.garrobex.common.permissions.PermissionRequest;

public interface PermissionProvider {
    PermissionRequest getPermission();
}
