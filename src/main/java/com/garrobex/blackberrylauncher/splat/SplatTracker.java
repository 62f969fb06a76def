package com.garrobex.blackberrylauncher.splat;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;

import com.garrobex.blackberrylauncher.events.ReloadWidgetsEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Default notification count tracker
 */
public class SplatTracker {

    /**
     * Key count entry.
     */
    private class KeyCount {
        /**
         * The ID of the notification.
         */
        private final String key;
        /**
         * The number of entries the key has.
         */
        private int count;

        /**
         * Constructor.
         *
         * @param key The ID this is keeping track of.
         * @param count How many of those entries there are.
         */
        public KeyCount(final String key, final int count) {
            // KeyCount has no equals or hashCode, so sets of it compare by identity; addToAccount
            // scans by key to avoid duplicate entries.
            this.key = key;
            setCount(count);
        }

        /**
         * Gets the key.
         *
         * @return Returns the ID of the entries.
         */
        public String getKey() {
            return key;
        }

        /**
         * Sets the count.  If count is less than 1, sets it to 1;
         *
         * @param count How many of the entries there are.
         */
        public void setCount(final int count) {
            this.count = (count > 0) ? count : 1;
        }

        /**
         * Gets the count.
         *
         * @return Returns the count.
         */
        public int getCount() {
            return count;
        }
    }

    /**
     * Default intents for packages.
     */
    private static Map<String, Intent> defaultIntents = null;

    /**
     * Map of account ID keys to a set of KeyCount values. The key count values contain a Set of notifications and the
     * count for each ID.
     */
    private Map<Long, Set<KeyCount>> countsByAccount;

    /**
     * HashMap of keys to notifications.
     */
    HashMap<String, StatusBarNotification> notificationsByKey;

    /**
     * The name of the package tracked by this object.
     */
    private String requestedPackage;

    /**
     * The resolved name of the package to track.
     */
    private String resolvedPackage;

    /**
     * Constructor.
     *
     * @param context handle to the application context for package resolution
     * @param packageName the package to track
     */
    public SplatTracker(final Context context, final String packageName) {
        resolvePackage(context, packageName);
        notificationsByKey = new HashMap<>();
        countsByAccount = new HashMap<>();
    }

    /**
     * Adds an account-based notification.
     *
     * @param accountId Account ID to associate with the notification
     * @param sbn the notification to add
     */
    private void addToAccount(final long accountId, final StatusBarNotification sbn) {
        // check to see if we need to create a new HashSet for this account id
        if (!countsByAccount.containsKey(accountId)) {
            // Notifications without an account_id extra are filed under account -1.
            final HashSet<KeyCount> entries = new HashSet<>();

            countsByAccount.put(accountId, entries);
        }

        // get the notification from the status bar notification
        final Notification notification = sbn.getNotification();
        // get the notification id
        final String key = sbn.getKey();

        // add/set the notification
        if (countsByAccount.containsKey(accountId)) {
            // Reposting a key resets its count to 1 instead of adding, so an updated notification
            // is not counted twice.
            boolean foundKey = false;
            final Set<KeyCount> immutableKeyset = countsByAccount.get(accountId);

            // Loop through and see if we find the key; if we do,
            // set the count and exit
            for (final KeyCount keyCount : immutableKeyset) {
                if (keyCount.getKey().equals(key)) {
                    keyCount.setCount(1);
                    foundKey = true;
                    break;
                }
            }

            // If the key isn't found, create a new entry, set the count to 1
            // and add it to the tracker
            if (!foundKey) {
                countsByAccount.get(accountId).add(new KeyCount(key, 1));
            }
        }
    }

    /**
     * Attempt to resolve the name of the package the tracker will display.  May be different than the
     * requested app if a default intent is registered for it.
     *
     * @param context handle to the application context for package resolution
     * @param packageName the package name the user wants to display
     */
    private void resolvePackage(final Context context, final String packageName) {
        // Kept apart from the resolved package, which may belong to a different app than the one
        // that posted.
        requestedPackage = packageName;

        final Intent intent = getDefaultIntents().get(packageName);

        if (intent != null) {
            ResolveInfo info = null;
            // With an explicit component that activity is resolved; otherwise only activities
            // matching as default, with CATEGORY_DEFAULT, are considered.
            if (intent.getComponent() != null) {
                // Fully-qualified component name specified, resolve it immediately.
                info =
                        context.getPackageManager().resolveActivity(intent, 0);
            } else {
                // Resolve to the default activity for the intent.
                info =
                        context.getPackageManager().resolveActivity(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
            }

            if (info != null) {
                resolvedPackage = info.activityInfo.packageName;

                return;
            }
        }

        // No default intent, or none resolvable: track under the requested package.
        resolvedPackage = requestedPackage;
    }

    /**
     * Removes an unaccounted notification.
     *
     * @param key The key of the notification to remove.
     */
    private void removeNotification(final String key) {
        notificationsByKey.remove(key);
        // Widgets are reloaded on every removal, even for a key that was not tracked.
        ReloadWidgetsEvent.post();
    }

    /**
     * Removes an account-based notification.
     *
     * @param accountId Account ID to remove
     * @param sbn the notification to remove
     */
    private void removeFromAccount(final long accountId, final StatusBarNotification sbn) {
        if (countsByAccount.containsKey(accountId)) {
            final Set<KeyCount> immutableKeyset = countsByAccount.get(accountId);

            for (final Iterator iterator = immutableKeyset.iterator(); iterator.hasNext();) {
                final KeyCount keyCount = (KeyCount) iterator.next();

                // Getting the key of the notification that was removed and
                // comparing it to the one found in the iterator, if they match
                // just removing that key from the keyset.
                final String key = sbn.getKey();

                // Only the account computed from the removed notification's extras is searched; a
                // key filed under another account stays.
                if (keyCount.getKey().equals(key)) {
                    iterator.remove();
                }
            }

            // Remove the account mapping entirely if it has no more notifications.
            if (immutableKeyset.size() == 0) {
                // Dropping the empty set keeps hasAccount from reporting an account with no
                // notifications.
                countsByAccount.remove(accountId);
            }
        }
    }

    /**
     * Gets the default intents used to associate applications with their respective package name.
     *
     * @return Returns a collection of package names to intents.
     */
    private static synchronized Map<String, Intent> getDefaultIntents() {
        if (defaultIntents == null) {
            // Built once and shared by all trackers; the class lock makes concurrent first calls
            // build a single map.
            defaultIntents = new HashMap<>(1);

            // Notifications of com.android.server.telecom are resolved to the app that views the call log.
            defaultIntents.put(
                    "com.android.server.telecom",
                    new Intent(Intent.ACTION_VIEW).setData(CallLog.Calls.CONTENT_URI));
        }

        return defaultIntents;
    }

    /**
     * Returns the number of notifications for an account.
     *
     * @param accountId The account ID.
     * @return The number of notifications for the account ID.
     */
    public synchronized int getCountForAccount(final long accountId) {
        int count = 0;

        // If the account ID is supported
        if (countsByAccount.containsKey(accountId)) {
            // Get the immutable keyset
            final Set<KeyCount> immutableKeyset = countsByAccount.get(accountId);

            for (final KeyCount keyCount : immutableKeyset) {
                count += keyCount.getCount();
            }
        }

        return count;
    }

    /**
     * Adds a new notification to this tracker.
     *
     * @param payload The notification to record.
     * @return Returns the total number of keys being tracked on the package.
     */
    public synchronized int onNotificationPosted(final StatusBarNotification payload) {
        // Determine Account ID
        final Bundle extras = payload.getNotification().extras;
        // Account -1 when the notification has no extras or no account_id.
        final long accountId = extras != null ? extras.getLong("account_id", -1) : -1;

        // Add notification to internal map.
        notificationsByKey.put(payload.getKey(), payload);

        // Add the notification using the account
        addToAccount(accountId, payload);

        return getTotalCount();
    }

    /**
     * Gets the resolved package represented by this tracker.
     *
     * @return Returns the resolved package name.
     */
    public String getResolvedPackage() {
        return resolvedPackage;
    }

    /**
     * Returns the total number of notifications.
     *
     * @return The total number of notifications.
     */
    public synchronized int getTotalCount() {
        // Counts are clamped to at least 1 and set to 1 on every post, so the total is the number
        // of distinct keys: 2 under account 5 plus 1 under -1 gives 3.
        int total = 0;

        // Iterate through all of the key sets, adding up the total
        for (final Long key : countsByAccount.keySet()) {
            final Set<KeyCount> immutableKeyset = countsByAccount.get(key);

            for (final KeyCount keyCount : immutableKeyset) {
                total += keyCount.getCount();
            }
        }

        return total;
    }


    /**
     * Removes a notification from this tracker.
     *
     * @param payload The notification to remove.
     * @return Returns the total number of keys tracked on the package.
     */
    public synchronized int onNotificationRemoved(final StatusBarNotification payload) {
        // Determine Account ID
        final Bundle extras = payload.getNotification().extras;
        final long accountId = extras != null ? extras.getLong("account_id", -1) : -1;

        // Remove notification from internal map.
        removeNotification(payload.getKey());

        // Remove the notification
        removeFromAccount(accountId, payload);

        return getTotalCount();
    }

    /**
     * Returns whether or not the account ID exists
     *
     * @param accountId The account ID to check
     * @return True/False depending on whether there is an account for that particular account ID
     */
    public synchronized boolean hasAccount(final long accountId) {
        if (accountId == -1L) {
            // -1 marks notifications without an account, so it never counts as an account even
            // when such notifications are tracked.
            return false;
        }

        return countsByAccount.containsKey(accountId);
    }
}
