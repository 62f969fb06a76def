package com.garrobex.blackberrylauncher.splat;

import android.app.Notification;
import android.content.Context;
import android.os.UserManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.data.CloneAppManager;
import com.garrobex.blackberrylauncher.data.NotificationTracker;
import com.garrobex.blackberrylauncher.events.ReloadWidgetsEvent;
import com.garrobex.blackberrylauncher.events.ShortcutUpdateEvent;
import com.garrobex.blackberrylauncher.model.LayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Current state of a set of notification counts.
 */
public class SplatManager {

    /**
     * Reused as the out-parameter of getRanking in shouldTrack instead of allocating one per
     * notification.
     */
    private NotificationListenerService.Ranking ranking = new NotificationListenerService.Ranking();

    /**
     * Notifications with these priorities should not be tracked.
     */
    private Set<Integer> ignoredPriorities;

    /**
     * Keys used to track notifications by package name and/or user serial.
     */
    public static class SplatKey {
        /**
         * Name of the package.
         */
        public final String packageName;
        /**
         * Id of the user for the notification.
         */
        public final long userSerial;
        /**
         * The id of the account the notification is registered for.
         */
        public final long accountId;

        /**
         * Constructor.
         *
         * @param packageName Desired name of the package.
         * @param userSerial  The user associated with the count.
         */
        public SplatKey(final String packageName, final long userSerial) {
            this.packageName = packageName;
            this.userSerial = userSerial;
            // -1 marks a key without an account; trackers are always keyed this way.
            this.accountId = -1L;
        }

        /**
         * Constructor.
         *
         * @param packageName Desired name of the package.
         * @param userSerial  The user associated with the count.
         * @param accountId The ID of the account
         */
        public SplatKey(final String packageName, final long userSerial, final long accountId) {
            this.packageName = packageName;
            this.userSerial = userSerial;
            this.accountId = accountId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SplatKey splatKey = (SplatKey)o;
            if (userSerial != splatKey.userSerial) {
                return false;
            }
            if (accountId != splatKey.accountId) {
                return false;
            }

            // packageName must be non-null here; trackNotification skips notifications whose
            // package cannot be resolved.
            return packageName.equals(splatKey.packageName);
        }

        @Override
        public int hashCode() {
            // Omitting accountId when it is -1 stays consistent with equals, since equal keys
            // always share the same accountId.
            if (accountId != -1L) {
                return Objects.hash(packageName, userSerial, accountId);
            }

            return Objects.hash(packageName, userSerial);
        }
    }

    /**
     * Notification trackers by package and user.
     */
    private Map<SplatKey, SplatTracker> trackers;

    /**
     * Notification counts set by package, user and account.
     */
    private Map<SplatKey, Integer> userCounts;

    /**
     * Context used for user discovery.
     */
    private Context context;

    /**
     * Constructor.
     *
     * @param context Context used for user discovery.
     */
    public SplatManager(final Context context) {
        this.context = context;

        // Starts empty, so nothing is filtered by priority until addIgnoredPriority is called.
        ignoredPriorities = new HashSet<>(5);

        trackers = new HashMap<>(20, 0.9f);
        userCounts = new HashMap<>(20, 0.9f);
    }

    /**
     * Tracks the count for a package and user.
     *
     * @param payload The notification to track.
     * @param removal True if this is a removal, false if this is an addition.
     * @return The Default notification tracker that was updated.
     */
    private SplatTracker trackNotification(final StatusBarNotification payload, final boolean removal) {
        // Get the default notification tracker
        SplatTracker tracker = null;

        // Returns null when the notification is filtered out or has no resolvable package.
        if (!shouldTrack(payload, removal)) {
            return tracker;
        }

        final String packageName = CloneAppManager.resolvePackageName(payload);

        if (packageName == null) {
            return tracker;
        }

        // Convert to internal user serials.
        long[] users = getUserSerials(payload);

        // With several users listed, only the tracker of the last one is returned; it is null if
        // that user had no tracker on removal.
        for (long userSerial : users) {
            final SplatKey key = new SplatKey(packageName, userSerial);

            tracker = trackers.get(key);

            // Removals never create trackers. A tracker whose total drops to 0 is discarded but
            // still returned, so callers see the touched package.
            if (tracker == null && !removal) {
                tracker = new SplatTracker(context, packageName);
                tracker.onNotificationPosted(payload);

                trackers.put(key, tracker);
            } else if (tracker != null) {
                int newTotalCount = 0;

                if (removal) {
                    newTotalCount = tracker.onNotificationRemoved(payload);
                } else {
                    newTotalCount = tracker.onNotificationPosted(payload);
                }

                // if we don't have any more notifications in the tracker, remove it
                if (newTotalCount == 0) {
                    trackers.remove(key);
                }
            }
        }

        return tracker;
    }

    /**
     * Creates a snapshot of the notifications in the map.
     */
    private static List<StatusBarNotification> snapshotNotifications(final HashMap<String, StatusBarNotification>
                                                                             map) {
        if (map == null) {
            return null;
        }

        return new ArrayList<>(map.values());
    }

    /**
     * Tracks the counts for packages and users across a set of notifications.
     *
     * @param payload The notifications to track.
     * @param removal True if this is a removal, false if this is an addition.
     * @return A set of packages and user ids indicating which packages were touched.
     */
    private Map<SplatKey, SplatTracker> trackAll(final StatusBarNotification[] payload, final boolean removal) {
        if (payload == null) {
            return Collections.emptyMap();
        }

        final Map<SplatKey, SplatTracker> splatKeyMap = new HashMap<>(payload.length);

        // Set it to null here so that even if none of the incoming notifications are processed, we
        // don't attempt to refresh the widget
        SplatTracker tracker = null;

        // Only the tracker of the last notification decides below whether widgets are reloaded.
        for (final StatusBarNotification sbn : payload) {
            tracker = trackNotification(sbn, removal);

            if (tracker != null) {
                for (long user : getUserSerials(sbn)) {
                    // Keys here use the tracker's resolved package, which can differ from the
                    // package it is stored under in trackers, as when telecom notifications
                    // resolve to the app that views the call log.
                    final SplatKey key = new SplatKey(tracker.getResolvedPackage(), user);

                    splatKeyMap.put(key, tracker);
                }
            }
        }

        // The last tracker still holds notifications - refresh widgets to show the latest information
        if (tracker != null && tracker.notificationsByKey.size() > 0) {
            ReloadWidgetsEvent.post();
        }

        return splatKeyMap;
    }

    /**
     * Returns whether a notification should be tracked.
     *
     * @param payload The notification to evaluate.
     * @param removal Whether the notification is being removed.
     * @return Returns true if the notification should be tracked.
     */
    private boolean shouldTrack(final StatusBarNotification payload, final boolean removal) {
        final Notification notification = payload.getNotification();

        // Channel data is posted for every evaluated notification, including removals and ones
        // rejected below.
        if (LauncherUtils.atLeastApi26 && NotificationTracker.getInstance() != null &&
                NotificationTracker.getInstance().getCurrentRanking() != null) {
            NotificationTracker.getInstance().getCurrentRanking().getRanking(payload.getKey(), ranking);

            boolean shouldDisplay = ranking.canShowBadge();

            if (payload.getPackageName() != null && ranking.getChannel() != null) {
                CharSequence name = ranking.getChannel().getName();

                ShortcutUpdateEvent.post(payload.getPackageName(), ranking.getChannel().getId(),
                        (name != null) ? name.toString() : null, shouldDisplay);
            }

            // Removals skip the badge check so a notification counted earlier can still be removed
            // after its channel stops showing badges.
            if (!removal && !shouldDisplay) {
                // Don't count notifications that are not supposed to be shown
                return false;
            }
        }

        // No point counting a notification w/o content
        if (notification == null) {
            return false;
        }

        // Ignore notifications of ignored priorities.
        if (ignoredPriorities.contains(notification.priority)) {
            return false;
        }

        // Ignore notifications that cannot be cleared.
        if (!payload.isClearable()) {
            return false;
        }

        // Ignore group summaries.
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return false;
        }

        // When both title and text are empty there is nothing to show, so the notification is not
        // counted.
        final CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        final CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);

        // Only track notifications with substance.
        return !TextUtils.isEmpty(title) || !TextUtils.isEmpty(text);
    }

    /**
     * Returns the user's serial numbers related to a notification.
     *
     * @param payload The notification to inspect.
     * @return The user serial numbers.
     */
    private long[] getUserSerials(final StatusBarNotification payload) {
        final long[] users;

        // Serials come from the user array extra when present; otherwise from the user that
        // posted, including when there is no notification.
        if (payload.getNotification() != null) {
            users = payload.getNotification().extras.getLongArray(
                    "com.garrobex.blackberrylauncher.splat.extra.USER_ARRAY");
        } else {
            users = null;
        }

        if (users == null) {
            // No user specified; use the user that posted the notification.
            final UserManager systemService = (UserManager) context.getSystemService(Context.USER_SERVICE);
            return new long[] { systemService.getSerialNumberForUser(payload.getUser()) };
        }

        return users;
    }

    /**
     * Returns a list of the notifications currently tracked for a package and user.
     *
     * @return A list of the notifications currently tracked for the package and user.
     */
    public List getNotifications(final String packageName, final long userId) {
        // Notice above how notifications are tracked via user id;
        // specific users must be requested here.
        final SplatTracker tracker = trackers.get(new SplatKey(packageName, userId));
        // Empty list when nothing is tracked; otherwise a new list, so later changes are not
        // reflected in it.
        if (tracker == null) {
            return new ArrayList<>(0);
        }

        return snapshotNotifications(tracker.notificationsByKey);
    }

    /**
     * Retrieve a safe copy of changes to splat counts by user.
     */
    public Map<SplatKey, Integer> getUserCounts() {
        // Callers get a new map, so changes to it do not reach this manager.
        return new HashMap<>(userCounts);
    }

    /**
     * Tracks the counts for a single notification.
     *
     * @param payload The notifications to track.
     * @return A set of packages and user ids indicating which packages were touched.
     */
    public synchronized Map<SplatKey, SplatTracker> addNotification(final StatusBarNotification payload) {
        return trackAll(new StatusBarNotification[]{payload}, false);
    }

    /**
     * Sets the notification count for an app owned by the specified users.
     *
     * @param packageName The package name to adjust.
     * @param userSerials The user serial to adjust.
     * @param accountId   The account the count belongs to.
     * @param newCount    The notification count to set.
     * @return A set of package and user ids for which the notification count changed.
     */
    public synchronized Map<SplatKey, Integer> updateUserCounts(
            final String packageName,
            final long[] userSerials,
            final long accountId,
            final int newCount) {

        final Map<SplatKey, Integer> results = new HashMap<>();

        // Nothing to update without a package name.
        if (packageName == null || packageName.length() == 0) {
            return results;
        }

        final String resolvedPackageName = LayoutManager.getInstance()
                .resolvePackageName(packageName);

        for (long user : userSerials) {
            final SplatKey key = new SplatKey(resolvedPackageName, user, accountId);
            final boolean entryExists = userCounts.containsKey(key);

            // A count of 0 removes an existing entry and reports 0; with no entry it is neither
            // stored nor reported.
            if (entryExists && newCount == 0) {
                // Cleanup any old counts as case requires.
                userCounts.remove(key);

                results.put(key, newCount);

                continue;
            }

            // No such entry, and not adding?  Skip.
            if (!entryExists && newCount == 0) {
                continue;
            }

            // Other counts are stored, and reported only when new or different: stored 3 then 3 is
            // not reported, 3 then 5 is.
            final Integer oldCount = userCounts.put(key, newCount);

            // New set on empty or current value is different?
            if (oldCount == null || oldCount != newCount) {
                results.put(key, newCount);
            }
        }

        return results;
    }

    /**
     * Start tracking new notifications.
     *
     * @param payload The notifications to track.
     * @param clear   True if all previous notifications should be cleared.
     * @return A set of packages and user ids indicating which packages were touched.
     */
    public synchronized Map<SplatKey, SplatTracker> replaceAll(final StatusBarNotification[] payload, final boolean clear) {
        // Only trackers are cleared; counts set through updateUserCounts are kept.
        if (clear) {
            trackers.clear();
        }

        return trackAll(payload, false);
    }

    /**
     * Adds a priority that indicates that notifications of that given priority should not be tracked.
     *
     * @param priority Priority to ignore.
     */
    public void addIgnoredPriority(final int priority) {
        ignoredPriorities.add(priority);
    }

    /**
     * Gets the notification count of the specified package and user id.
     *
     * @param packageName The package desired.
     * @param userSerial  The user id of interest.
     * @return The number of notifications tracked for the package and user id.
     */
    public int getCount(final String packageName, final long userSerial) {
        // trackers are mapped by package name and user.
        final SplatTracker tracker = trackers.get(new SplatKey(packageName, userSerial));

        // 0 when no tracker exists for the pair; the key carries no account, matching how trackers
        // are stored.
        return tracker == null ? 0 : tracker.getTotalCount();
    }

    /**
     * Removes notifications from tracking.
     *
     * @param payload The notifications to track.
     * @return A set of packages and user ids indicating which packages were touched.
     */
    public synchronized Map<SplatKey, SplatTracker> removeNotification(final StatusBarNotification payload) {
        return trackAll(new StatusBarNotification[]{payload}, true);
    }
}
