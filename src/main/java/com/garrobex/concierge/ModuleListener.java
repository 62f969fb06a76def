package com.garrobex.concierge;

/**
 * Told when the concierge service reports a change to the module of a package.
 */
public interface ModuleListener {
    void onModuleChanged(String packageName);
}
