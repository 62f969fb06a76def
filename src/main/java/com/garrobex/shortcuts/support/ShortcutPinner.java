package com.garrobex.shortcuts.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.UserHandle;
import android.util.MutableInt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This singleton performs shortcut functions through LauncherApps:
 * <ul>
 * <li>pin a shortcut to the Launcher</li>
 * <li>unpin a shortcut from the Launcher</li>
 * <li>get the package name from a shortcut's ComponentName</li>
 * </ul>
 */
public class ShortcutPinner {
    static ShortcutPinner instance;
    /**
     * Reference counts shared by every caller in the process, keyed by package, shortcut id and
     * user. Entries are never removed, so a fully released key stays in the map with value 0.
     */
    final static Map<PinKey, MutableInt> pinCounts = new HashMap<>();

    private ShortcutPinner() {
    }

    /**
     * Created on first call. The pin counts are static, so every caller shares them whichever
     * instance it holds.
     */
    public static ShortcutPinner getInstance() {
        if (instance == null) {
            instance = new ShortcutPinner();
        }
        return instance;
    }

    /**
     * Get the pin reference count and add a reference.
     *
     * @return true if the shortcut should be pinned.
     */
    private boolean acquirePin(String packageName, String shortcutId, UserHandle user) {
        final PinKey pinKey = new PinKey(packageName, shortcutId, user);
        if (!pinCounts.containsKey(pinKey)) {
            pinCounts.put(pinKey, new MutableInt(1));
            return true;
        }
        // increment the reference count
        pinCounts.get(pinKey).value++;
        // True only when this call moved the count from 0 to 1, for example after a full release.
        // A count of 2 or more means the shortcut is already pinned.
        return pinCounts.get(pinKey).value <= 1;
    }

    /**
     * Get the pin reference count and release a reference.
     *
     * @return true if the shortcut should be unpinned.
     */
    private boolean releasePin(String packageName, String shortcutId, UserHandle user) {
        final PinKey pinKey = new PinKey(packageName, shortcutId, user);
        if (!pinCounts.containsKey(pinKey)) {
            // A release with no recorded reference still asks for an unpin. It records the key at
            // 0, so a later acquire counts from there.
            pinCounts.put(pinKey, new MutableInt(0));
            return true;
        }
        // The count never goes below 0, so extra releases keep returning true.
        if (pinCounts.get(pinKey).value == 0) {
            // already 0, so shortcut should be unpinned
            return true;
        }
        // decrement the reference count
        pinCounts.get(pinKey).value--;
        // True when this release dropped the count from 1 to 0.
        return pinCounts.get(pinKey).value <= 0;
    }

    /**
     * Helper method that performs null-checking on the "name" argument.
     */
    public String getPackageName(ComponentName name) {
        if (name != null) {
            return name.getPackageName();
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Query the shortcut-visible APIs to determine if shortcut (id, packageName) is enabled or
     * not. If shortcut doesn't exist, return false.
     */
    public boolean isShortcutEnabled(Context context, ComponentName name, String shortcutId, UserHandle user) {
        final LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (!canPin(launcherApps) || user == null) {
            return false;
        }
        // A null shortcutId throws only after the permission and user checks pass. Before that
        // point the method returns false.
        if (shortcutId != null) {
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
            query.setQueryFlags(
                    LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
                            | LauncherApps.ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
            // name must be non-null here, and only its package narrows the query.
            query.setPackage(name.getPackageName());
            query.setActivity(null);
            // 0 sets no lower bound on change time, so every matching shortcut is returned.
            query.setChangedSince(0);

            List<ShortcutInfo> shortcuts;
            try {
                shortcuts = launcherApps.getShortcuts(query, user);
            } catch (SecurityException | IllegalStateException e) {
                return false;
            }
            if (shortcuts == null) {
                return false;
            }
            for (ShortcutInfo shortcutInfo : shortcuts) {
                // Matches on id within the package. A matching shortcut that is disabled falls
                // through to false.
                if (shortcutId.equals(shortcutInfo.getId()) && shortcutInfo.isEnabled()) {
                    // if the shortcut is already enabled, return true
                    return true;
                }
            }
            // if the shortcut doesn't exist or is disabled, return false
            return false;
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Add a pin reference and pin the shortcut if it wasn't referenced before.
     */
    public boolean pinShortcut(Context context,
                               String packageName, String id,
                               UserHandle user) {
        final LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        final List<String> shortcutIds = new ArrayList<>(10);
        if (canPin(launcherApps) && packageName != null && id != null && user != null) {
            // The reference is counted before the system calls below. It is released again when
            // they fail and false is returned, so a later pin tries again.
            if (!acquirePin(packageName, id, user)) {
                // this shortcut is already pinned because it has at least one reference,
                // and now we've added another
                return true;
            }
            // pinShortcuts replaces the whole pinned set of the package for this caller. So the
            // ids already pinned are read first, and the new id is appended to them.
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
            query.setQueryFlags(
                    LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
                            | LauncherApps.ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY);
            query.setPackage(packageName);
            query.setActivity(null);
            query.setChangedSince(0);

            List<ShortcutInfo> currentShortcuts;
            try {
                currentShortcuts = launcherApps.getShortcuts(query, user);
            } catch (SecurityException | IllegalStateException e) {
                releasePin(packageName, id, user);
                return false;
            }
            if (currentShortcuts == null) {
                releasePin(packageName, id, user);
                return false;
            }
            for (ShortcutInfo shortcutInfo : currentShortcuts) {
                shortcutIds.add(shortcutInfo.getId());
            }
            if (shortcutIds.add(id)) {
                try {
                    launcherApps.pinShortcuts(packageName, shortcutIds, user);
                } catch (SecurityException | IllegalStateException e) {
                    releasePin(packageName, id, user);
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Test if we can pin shortcuts
     */
    public boolean canPin(LauncherApps launcherApps) {
        // The version check must come first, because hasShortcutHostPermission only exists from
        // API 25.
        if (Build.VERSION.SDK_INT < 25) {
            // Shortcuts not supported in API < 25
            return false;
        } else if (!launcherApps.hasShortcutHostPermission()) {
            // No permission
            return false;
        }
        return true;
    }

    /**
     * Query the shortcut-visible APIs for shortcut (id, packageName). If the shortcut doesn't
     * exist, return null.
     */
    public ShortcutInfo getShortcut(Context context, ComponentName name, String shortcutId, UserHandle user) {
        final LauncherApps launcherApps = (LauncherApps)
                context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (!canPin(launcherApps) || user == null) {
            return null;
        }
        if (shortcutId != null) {
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
            // Key-fields-only is not requested here, so the returned ShortcutInfo carries full
            // details.
            query.setQueryFlags(
                    LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
            query.setPackage(name.getPackageName());
            query.setActivity(null);
            query.setChangedSince(0);

            List<ShortcutInfo> shortcuts;
            try {
                shortcuts = launcherApps.getShortcuts(query, user);
            } catch (SecurityException | IllegalStateException e) {
                return null;
            }
            if (shortcuts == null) {
                return null;
            }
            for (ShortcutInfo shortcutInfo : shortcuts) {
                // The first shortcut with a matching id is returned.
                if (shortcutId.equals(shortcutInfo.getId())) {
                    return shortcutInfo;
                }
            }
            return null;
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Release a pin reference and unpin the shortcut once no references remain.
     */
    public boolean unpinShortcut(Context context,
                                 String packageName, String id,
                                 UserHandle user) {
        final LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        final List<String> shortcutIds = new ArrayList<>(10);
        if (canPin(launcherApps) && packageName != null && id != null && user != null) {
            // The reference is released before the system calls below. It stays released even when
            // they fail and false is returned.
            if (!releasePin(packageName, id, user)) {
                // this shortcut shouldn't be unpinned because other callers
                // still have references to this shortcut
                return true;
            }
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
            query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
                    | LauncherApps.ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY);
            query.setPackage(packageName);
            query.setActivity(null);
            query.setChangedSince(0);

            List<ShortcutInfo> currentShortcuts;
            try {
                currentShortcuts = launcherApps.getShortcuts(query, user);
            } catch (SecurityException | IllegalStateException e) {
                return false;
            }
            if (currentShortcuts == null) {
                return false;
            }
            for (ShortcutInfo shortcutInfo : currentShortcuts) {
                shortcutIds.add(shortcutInfo.getId());
            }
            // remove drops one occurrence of id. If the id is not among the pinned ones, nothing
            // is sent and false is returned.
            if (shortcutIds.remove(id)) {
                try {
                    // Pinning the remaining ids is what unpins this one, since pinShortcuts sets
                    // the full pinned list.
                    launcherApps.pinShortcuts(packageName, shortcutIds, user);
                } catch (SecurityException | IllegalStateException e) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * This class provides a key for the pinCounts HashMap: A 3-tuple consisting of
     * a package name, shortcut id, and UserHandle.
     */
    class PinKey {
        private final UserHandle user;
        private final String shortcutId;
        private final String packageName;
        private final int hash;

        public PinKey(String packageName, String shortcutId, UserHandle user) {
            this.user = user;
            this.shortcutId = shortcutId;
            this.packageName = packageName;
            // The hash is computed once. The fields are final, so it stays valid, and equals
            // compares the same three fields.
            hash = Arrays.hashCode(new Object[]{this.packageName, this.shortcutId, this.user});
        }

        @Override
        public boolean equals(Object obj) {
            // Assumes a PinKey with non-null fields. Keys are only built after pinShortcut and
            // unpinShortcut have rejected null arguments.
            PinKey pinKey = (PinKey) obj;
            return ((pinKey.packageName.equals(this.packageName))
                    && (pinKey.user.equals(this.user))
                    && (pinKey.shortcutId.equals(this.shortcutId)));
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
