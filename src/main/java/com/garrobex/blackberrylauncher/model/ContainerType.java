/*
 * Lists the launcher's containers, each paired with a display label that toString returns in place
 * of the constant name, so DOCK prints as "Dock" and ALL_APPS as "AllApps".
 */
package com.garrobex.blackberrylauncher.model;

/**
 * Identifies the containers of the launcher.
 */
public enum ContainerType {
    ALL_APPS("AllApps"),
    ALL_WIDGETS("AllWidgets"),
    ALL_QUICK_ACTIONS("AllQuickActions"),
    DESKTOP("Desktop"),
    DOCK("Dock"),
    FOLDER("Folder"),
    WIDGETS_POPUP("WidgetsPopup"),
    SEARCH("Search");

    private static final ContainerType[] cachedValues = values();

    private String label;

    ContainerType(final String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
