package com.garrobex.concierge;

/**
 * Receives whether the concierge service holds all the permissions it needs.
 */
public interface AllPermissionsListener {
    void onAllPermissionsResult(AllPermissionsResult result);
}
