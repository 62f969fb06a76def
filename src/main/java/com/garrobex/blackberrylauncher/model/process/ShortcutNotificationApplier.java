/*
 * Pushes notification counts onto shortcuts as the model is walked with this filter. Every accepts
 * method returns false, so the filter selects nothing and works only through side effects.
 * acceptsChildren refreshes each folder's layout, and acceptsRoot looks up a count for each
 * shortcut and applies it according to the event's update type. Counts come first from the event's
 * badge counts and otherwise from its per-package notification trackers.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.Intent;

import com.garrobex.blackberrylauncher.events.ItemNotificationsEvent;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.splat.SplatTracker;
import com.garrobex.blackberrylauncher.splat.SplatManager.SplatKey;

import java.util.Map;

/**
 * Implements ItemFilter to update tracking for Shortcut items in a model.
 *
 */
public class ShortcutNotificationApplier implements ItemFilter {

    private ItemNotificationsEvent appState;

    public ShortcutNotificationApplier(ItemNotificationsEvent appState) {
        this.appState = appState;
    }

    /**
     * Returns -1 when no count applies. Only intents that have a component package and are either
     * ACTION_MAIN or carry an account_id extra are looked up.
     */
    private int findNotificationId(Shortcut item) {
        Intent intent = item.getIntent();
        if(intent != null && intent.getComponent() != null && intent.getComponent().getPackageName() != null) {
            String action = intent.getAction();
            if(Intent.ACTION_MAIN.equals(action) || intent.hasExtra("account_id")) {
                String packageName = intent.getComponent().getPackageName();
                // Badge counts are keyed by package, user serial and account id, with -1 standing
                // in for a missing account_id extra.
                SplatKey key = new SplatKey(packageName, item.getUserSerial(), intent.getLongExtra("account_id", -1));
                if(appState.getBadgeCounts().containsKey(key)) {
                    return appState.getBadgeCounts().get(key);
                } else {
                    Map<SplatKey, SplatTracker> notifications = appState.getNotifications();
                    // Trackers are keyed by package and user serial only, so the account is
                    // resolved inside the tracker.
                    key = new SplatKey(packageName, item.getUserSerial());
                    if(notifications.containsKey(key)) {
                        SplatTracker tracker = notifications.get(key);
                        int count = 0;
                        // Example: account_id 7, if known to the tracker, gives that account's
                        // count. An account_id of -1 or an unknown account gives 0, and no extra
                        // at all gives the tracker's total.
                        if(intent.hasExtra("account_id")) {
                            long accountId = intent.getLongExtra("account_id", -1);
                            if(accountId == -1) { // if it has it and not set correctly, assume no messages
                                count = 0;
                            }
                            else {
                                if(tracker.hasAccount(accountId)) {
                                    count = tracker.getCountForAccount(intent.getLongExtra("account_id", -1));
                                }
                                else {
                                    count = 0;
                                }
                            }
                        }
                        else {
                            count = tracker.getTotalCount();
                        }

                        return count;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public boolean accepts(ItemBase item) {
        return false;
    }

    @Override
    public boolean acceptsChildren(ItemBase item) {
        if(item == null) {
            return false;
        }
        if(item.getItemType() == 4) { // folder
            ((FolderItem) item).updateLayout(true);
        }
        return false;
    }

    @Override
    public boolean acceptsRoot(ItemBase item) {
        if(item == null) {
            return false;
        }
        if(item.getItemType() != 0) { // not a shortcut
            return false;
        }
        Shortcut shortcut = (Shortcut) item;
        int result = findNotificationId(shortcut);
        if(result >= 0) {
            // NOTIFICATION_ALL passes false as setPage's second argument and NOTIFICATION_UPDATE
            // passes true. NOTIFICATION_UPDATE_COMPLETE only unpins the shortcut.
            switch(appState.getUpdateType()) {
                case NOTIFICATION_ALL:
                    shortcut.setPage(result, false);
                    break;
                case NOTIFICATION_UPDATE:
                    shortcut.setPage(result, true);
                    break;
                case NOTIFICATION_UPDATE_COMPLETE:
                    shortcut.setPinned(false);
                    break;
            }
        }
        else if(appState.getUpdateType() == ItemNotificationsEvent.UpdateType.NOTIFICATION_ALL) {
            shortcut.setPage(0, false);
        }
        return false;
    }
}
