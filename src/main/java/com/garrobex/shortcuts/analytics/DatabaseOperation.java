package com.garrobex.shortcuts.analytics;

/**
 * The constant name is sent as operation_type, so renaming a constant changes the reported value.
 */
public enum DatabaseOperation {
    /**
     * An entry was added to the Shortcuts database.
     */
    Insert,

    /**
     * An entry was deleted from the Shortcuts database.
     */
    Delete,
}
