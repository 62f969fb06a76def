/*
 * Carries an activity's component name, its app cache entry and the owning user to event bus
 * subscribers. The static post method builds the event and hands it to the application bus only
 * when all three values are present.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.ComponentName;
import android.os.UserHandle;

import com.garrobex.blackberrylauncher.data.AppCache.AppCacheEntry;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class ActivityChangedEvent {
    private final static String LOG_TAG = ActivityChangedEvent.class.getSimpleName();

    public final ComponentName componentName;
    public final AppCacheEntry item;
    public final UserHandle userHandle;

    public ActivityChangedEvent(ComponentName componentName, AppCacheEntry item, UserHandle userHandle) {
        this.componentName = componentName;
        this.item = item;
        this.userHandle = userHandle;
    }

    public static void post(ComponentName componentName, AppCacheEntry item, UserHandle userHandle) {
        // A null argument logs an error and drops the event, so subscribers can read all three
        // fields of a posted event without null checks.
        if (componentName == null || item == null || userHandle == null) {
            Logger.errorMessage("Missing mandatory parameters");
            return;
        }

        LauncherApplication.getEventBus().post(new ActivityChangedEvent(componentName, item, userHandle));
    }
}
