/*
 * Carries a package name, title, icon name and enabled flag on the launcher bus. The private
 * constructor leaves post as the only entry point. post does no null checks, so any of the strings
 * may be null.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

public class ShortcutUpdateEvent {

    private String packageName;
    private String iconName;
    private String title;
    private boolean enabled;

    /**
     * The order is package, title, then icon name, which is not the order the fields are declared
     * in, so callers must pass title before icon.
     */
    private ShortcutUpdateEvent(String packageName, String title, String iconName, boolean enabled) {
        this.packageName = packageName;
        this.title = title;
        this.iconName = iconName;
        this.enabled = enabled;
    }

    public static void post(String packageName, String title, String iconName, boolean enabled) {
        LauncherApplication.getEventBus().post(new ShortcutUpdateEvent(packageName, title, iconName, enabled));
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getIconName() {
        return iconName;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
