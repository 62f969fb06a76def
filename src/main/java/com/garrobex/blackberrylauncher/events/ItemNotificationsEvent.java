/*
 * Carries notification and badge-count maps on the launcher bus, tagged with an UpdateType that
 * says what kind of update it is. The short post sends empty maps. The full post forwards the
 * caller's maps as they are, and it posts only when the type and the notification map are
 * non-null.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.blackberrylauncher.splat.SplatManager;
import com.garrobex.blackberrylauncher.splat.SplatTracker;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.Collections;
import java.util.Map;

public class ItemNotificationsEvent {
    /**
     * The three update kinds a receiver can switch on.
     */
    public enum UpdateType {
        NOTIFICATION_UPDATE, NOTIFICATION_ALL, NOTIFICATION_UPDATE_COMPLETE
    }

    private UpdateType                               updateType;
    private Map<SplatManager.SplatKey, SplatTracker> notifications;
    private Map<SplatManager.SplatKey, Integer>      badgeCounts;

    protected ItemNotificationsEvent(UpdateType updateType,
                                     Map<SplatManager.SplatKey, SplatTracker> notifications,
                                     Map<SplatManager.SplatKey, Integer> badgeCounts) {
        this.updateType = updateType;
        this.notifications = notifications;
        this.badgeCounts = badgeCounts;
    }

    public static void post(UpdateType updateType) {
        if (updateType != null) {
            // With empty maps, receivers can read both getters without null checks.
            LauncherApplication.getEventBus().post(new ItemNotificationsEvent(updateType, Collections.emptyMap(), Collections.emptyMap()));
        } else {
            Logger.errorMessage("parameter is null");
        }
    }

    public static void post(UpdateType updateType,
                            Map<SplatManager.SplatKey, SplatTracker> notifications,
                            Map<SplatManager.SplatKey, Integer> badgeCounts) {
        // badgeCounts is not checked here, so a receiver of this form may get a null badge map.
        if (updateType != null && notifications != null) {
            LauncherApplication.getEventBus().post(new ItemNotificationsEvent(updateType, notifications, badgeCounts));
        } else {
            Logger.errorMessage("parameter is null");
        }
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    /**
     * Returns the same map object the poster supplied, so changes the poster makes later are
     * visible to the receiver.
     */
    public Map<SplatManager.SplatKey, SplatTracker> getNotifications() {
        return notifications;
    }

    public Map<SplatManager.SplatKey, Integer> getBadgeCounts() {
        return badgeCounts;
    }
}
