/*
 * Posts an event that pairs an app cache entry with an enabled flag on the application event bus.
 * Subscribers read it through the getters.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.common.LauncherApplication;

/**
 * Event that includes an AppCacheEntry and an enable/disable flag
 */
public class DataEvent {
    private AppCache.AppCacheEntry data;
    private boolean enabled;

    private DataEvent(AppCache.AppCacheEntry data, boolean enabled) {
        this.data = data;
        this.enabled = enabled;
    }

    /**
     * Does no null check, so data may arrive as null.
     */
    public static void post(AppCache.AppCacheEntry data, boolean enabled) {
        LauncherApplication.getEventBus().post(new DataEvent(data, enabled));
    }

    public AppCache.AppCacheEntry getData() {
        return data;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
