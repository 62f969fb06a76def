/*
 * Builds a "SummaryReport" analytics event that counts what is on the launcher. It holds counts of
 * desktop panels, shortcuts, folders and widgets, dock shortcuts and folders, shortcuts inside
 * folders and keyboard shortcuts, plus whether the widget popup is on. Callers fill every field
 * through the Builder. build() returns null unless all nine are set, and toBundle() writes each
 * one under its own key.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;
import android.util.Log;

import com.garrobex.common.events.Event;

public class SummaryReport extends Event {
    private static final String LOG_TAG = "l";

    /**
     * Boxed types, so null can mean "not set" inside the builder.
     */
    public final Integer desktopPanels;
    public final Integer desktopShortcuts;
    public final Integer desktopFolders;
    public final Integer desktopWidgets;
    public final Integer dockShortcuts;
    public final Integer dockFolders;
    public final Integer folderShortcuts;
    public final Integer keyboardShortcuts;
    public final Boolean widgetPopupEnabled;

    private SummaryReport(Long timestamp, Integer desktopPanels, Integer desktopShortcuts,
            Integer desktopFolders, Integer desktopWidgets, Integer dockShortcuts,
            Integer dockFolders, Integer folderShortcuts, Integer keyboardShortcuts,
            Boolean widgetPopupEnabled) {
        // Uses "SummaryReport" as the action name.
        super("SummaryReport", timestamp);

        this.desktopPanels = desktopPanels;
        this.desktopShortcuts = desktopShortcuts;
        this.desktopFolders = desktopFolders;
        this.desktopWidgets = desktopWidgets;
        this.dockShortcuts = dockShortcuts;
        this.dockFolders = dockFolders;
        this.folderShortcuts = folderShortcuts;
        this.keyboardShortcuts = keyboardShortcuts;
        this.widgetPopupEnabled = widgetPopupEnabled;
    }

    @Override
    protected Bundle toBundle() {
        Bundle eventBundle = new Bundle();

        // putInt and putBoolean take primitives, so every field is unboxed here; build() ensures
        // none is null. The key strings are emitted exactly as written, some with spaces and two
        // with underscores.
        eventBundle.putInt("desktop folders", desktopFolders);
        eventBundle.putInt("desktop panels", desktopPanels);
        eventBundle.putInt("desktop shortcuts", desktopShortcuts);
        eventBundle.putInt("desktop widgets", desktopWidgets);
        eventBundle.putInt("dock folders", dockFolders);
        eventBundle.putInt("dock shortcuts", dockShortcuts);
        eventBundle.putInt("folder shortcuts", folderShortcuts);
        eventBundle.putInt("keyboard_shortcuts", keyboardShortcuts);
        eventBundle.putBoolean("widget_popup_enabled", widgetPopupEnabled);

        return eventBundle;
    }

    /**
     * Has no static send or setTime, so callers chain create(), all nine setters and then submit.
     */
    public final static class Builder extends EventBuilder {
        /**
         * Each field starts as null and stays null until its setter is called.
         */
        private Integer desktopPanels = null;
        private Integer desktopShortcuts = null;
        private Integer desktopFolders = null;
        private Integer desktopWidgets = null;
        private Integer dockShortcuts = null;
        private Integer dockFolders = null;
        private Integer folderShortcuts = null;
        private Integer keyboardShortcuts = null;
        private Boolean widgetPopupEnabled = null;

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        /**
         * Passing null is allowed here but makes build() reject the report.
         */
        public Builder setWidgetPopupEnabled(Boolean enabled) {
            widgetPopupEnabled = enabled;
            return this;
        }

        public Builder setDesktopPanels(Integer desktopPanels) {
            this.desktopPanels = desktopPanels;
            return this;
        }

        public Builder setDesktopShortcuts(Integer desktopShortcuts) {
            this.desktopShortcuts = desktopShortcuts;
            return this;
        }

        public Builder setDesktopFolders(Integer desktopFolders) {
            this.desktopFolders = desktopFolders;
            return this;
        }

        public Builder setDesktopWidgets(Integer desktopWidgets) {
            this.desktopWidgets = desktopWidgets;
            return this;
        }

        public Builder setDockShortcuts(Integer dockShortcuts) {
            this.dockShortcuts = dockShortcuts;
            return this;
        }

        public Builder setDockFolders(Integer dockFolders) {
            this.dockFolders = dockFolders;
            return this;
        }

        public Builder setFolderShortcuts(Integer folderShortcuts) {
            this.folderShortcuts = folderShortcuts;
            return this;
        }

        public Builder setKeyboardShortcuts(Integer keyboardShortcuts) {
            this.keyboardShortcuts = keyboardShortcuts;
            return this;
        }

        @Override
        public SummaryReport build() {
            // All nine values are required. Example: a caller that sets everything but
            // keyboardShortcuts gets an error log and null.
            if (folderShortcuts == null || dockFolders == null || desktopShortcuts == null
                    || widgetPopupEnabled == null
                    || desktopFolders == null || desktopPanels == null || desktopWidgets == null
                    || keyboardShortcuts == null || dockShortcuts == null) {
                Log.e(LOG_TAG, "Missing mandatory attribute");
                return null;
            }

            // The argument order must match the private constructor, where several neighbouring
            // Integer parameters could be swapped without a compile error.
            return new SummaryReport(timestamp, desktopPanels, desktopShortcuts, desktopFolders,
                    desktopWidgets, dockShortcuts,
                    dockFolders, folderShortcuts, keyboardShortcuts,
                    widgetPopupEnabled);
        }
    }
}
