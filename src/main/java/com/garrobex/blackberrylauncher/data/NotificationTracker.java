package com.garrobex.blackberrylauncher.data;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.garrobex.blackberrylauncher.events.ItemNotificationsEvent;
import com.garrobex.blackberrylauncher.events.ReloadAppsEvent;
import com.garrobex.blackberrylauncher.events.UserSerialsEvent;
import com.garrobex.blackberrylauncher.splat.SplatManager;
import com.garrobex.blackberrylauncher.splat.SplatTracker;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens to the status bar notifications (once the user granted notification access) and keeps
 * the badge counts in a SplatManager; each change is posted as an ItemNotificationsEvent.
 */
public class NotificationTracker extends NotificationListenerService {
    private static NotificationTracker instance;

    private SplatManager splatManager;

    /**
     * The connected listener, or null while none is.
     */
    public static NotificationTracker getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        splatManager = new SplatManager(this);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instance = this;
        if (!LauncherApplication.getEventBus().isRegistered(this)) {
            LauncherApplication.getEventBus().register(this);
        }
        postAll();
    }

    /**
     * The apps were reloaded (ItemModelBuilder): every badge is set again, so that the rebuilt items
     * do not lose theirs (with no listener, the builder clears them).
     */
    public void onEventAsync(ReloadAppsEvent event) {
        postAll();
    }

    private void postAll() {
        try {
            Map<SplatManager.SplatKey, SplatTracker> changed = splatManager.replaceAll(getActiveNotifications(), true);
            ItemNotificationsEvent.post(ItemNotificationsEvent.UpdateType.NOTIFICATION_ALL, changed,
                    splatManager.getUserCounts());
        } catch (SecurityException e) {
            Logger.warnMessage("Notifications not readable: " + e.getMessage());
        }
    }

    @Override
    public void onListenerDisconnected() {
        if (instance == this) {
            instance = null;
        }
        LauncherApplication.getEventBus().unregister(this);
        super.onListenerDisconnected();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        LauncherApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        ItemNotificationsEvent.post(ItemNotificationsEvent.UpdateType.NOTIFICATION_UPDATE,
                splatManager.addNotification(sbn), splatManager.getUserCounts());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        ItemNotificationsEvent.post(ItemNotificationsEvent.UpdateType.NOTIFICATION_UPDATE,
                splatManager.removeNotification(sbn), splatManager.getUserCounts());
    }

    /**
     * A count an app sent for its own badge (SplatReceiver).
     */
    public void onEventAsync(UserSerialsEvent event) {
        Map<SplatManager.SplatKey, Integer> changed = splatManager.updateUserCounts(event.getName(),
                event.getSerialNumbers(), event.getTimestamp(), event.getIndex());
        ItemNotificationsEvent.post(ItemNotificationsEvent.UpdateType.NOTIFICATION_UPDATE,
                new HashMap<SplatManager.SplatKey, SplatTracker>(), changed);
    }
}
