/*
 * A Cleanup implementation whose execute has no effect at all.
 */
package com.garrobex.blackberrylauncher.items.actions;

public class NoOpCleanup implements Cleanup {
    @Override
    public void execute() {
        // does nothing
    }
}
