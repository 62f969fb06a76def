package com.garrobex.blackberrylauncher.items.actions;

/**
 * Work run on an item's behalf. Implementations may do nothing.
 */
public interface Cleanup {
    /**
     * Performs any needed cleanup.
     */
    void execute();
}
