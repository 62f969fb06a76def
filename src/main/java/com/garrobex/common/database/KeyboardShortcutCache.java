/*
 * Keeps an in-memory copy of the keyboard shortcut rows that KeyboardShortcutTable reads, plus a
 * map from each preseeded entry to the activity its launch intent resolves to. The single instance
 * loads from the database and then registers on the launcher event bus; a HomeReadyEvent rebuilds
 * both collections from the database. The add, remove, key-shortcut and package-removed event
 * handlers change the list, the map and the table together. Each change then flushes a batch of
 * DatabaseOperationEvents and posts a ResetEvent. Public methods are synchronized on the instance,
 * and lookups return new lists.
 */
package com.garrobex.common.database;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.EventBatch;
import com.garrobex.common.events.HomeReadyEvent;
import com.garrobex.common.events.PackageRemovedEvent;
import com.garrobex.shortcuts.analytics.DatabaseOperation;
import com.garrobex.shortcuts.analytics.DatabaseOperationEvent;
import com.garrobex.shortcuts.events.KeyShortcutEvent;
import com.garrobex.shortcuts.events.ResetEvent;
import com.garrobex.shortcuts.events.ShortcutAddEvent;
import com.garrobex.shortcuts.events.ShortcutRemoveEvent;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache for easy access to keyboard shortcut records. The cache is reloaded
 * from the database when a HomeReadyEvent arrives.
 */
public class KeyboardShortcutCache {

    private static final String LOG_TAG = "g";

    /**
     * Holds entries in the order readAll returned them, with saved entries appended; findShortcut
     * returns the first entry that matches.
     */
    private final List<ShortcutEntry> shortcuts = new ArrayList<>();
    /**
     * Holds only preseeded entries whose intent resolved to an activity, so
     * getShortcutsByComponent never returns entries that are not preseeded.
     */
    private final Map<ShortcutEntry, ComponentName> componentNames = new HashMap<>();

    private static KeyboardShortcutCache instance;

    /**
     * Loading happens before registering, so event handlers always see a filled list.
     */
    private KeyboardShortcutCache() {
        loadShortcuts();
        LauncherApplication.getEventBus().register(this);
    }

    /**
     * Creates the instance lazily, so the first call reads the database.
     */
    public static KeyboardShortcutCache getInstance() {
        if (instance == null) {
            instance = new KeyboardShortcutCache();
        }
        return instance;
    }

    /**
     * An entry matches on its explicit component's package first, otherwise on the intent's
     * package; for example, component com.x/.Main matches "com.x" even when the intent's package
     * is null. A null name returns an empty list.
     */
    private List<ShortcutEntry> getShortcutsByPackage(String packageName) {
        List<ShortcutEntry> result = new ArrayList<>();
        if (packageName != null) {
            for (ShortcutEntry shortcut : shortcuts) {
                if (shortcut.intent.getComponent() != null &&
                        packageName.equals(shortcut.intent.getComponent().getPackageName())) {
                    result.add(shortcut);
                } else if (packageName.equals(shortcut.intent.getPackage())) {
                    result.add(shortcut);
                }
            }
        }
        return result;
    }

    /**
     * Updates memory first, then the database, then flushes the queued events, and finally posts
     * ResetEvent; an empty or null array returns before any event is posted.
     */
    private void deleteShortcuts(ShortcutEntry... shortcuts) {
        if (shortcuts == null || shortcuts.length == 0) {
            Log.w(LOG_TAG, "empty record set skipped");
            return;
        }

        // Collects one Delete event per entry and dispatches them only after the rows have been
        // removed.
        EventBatch eventBatch = new EventBatch();
        for (ShortcutEntry shortcut : shortcuts) {
            if (shortcut == null) Log.w(LOG_TAG, "null record skipped");
            // Remove from in-memory list
            this.shortcuts.remove(shortcut);
            this.componentNames.remove(shortcut);

            // Queue up events for deletion
            eventBatch.add(DatabaseOperationEvent.Builder.create()
                    .setOperation(DatabaseOperation.Delete)
                    .setShortcutType(shortcut.shortcutType)
                    .setKey(shortcut.key)
                    .setModifier(shortcut.keyType)
                    .setSeed(shortcut.preseeded)
            );
        }
        // Remove from db
        LauncherDatabaseHelper.getInstance().keyboardShortcuts.deleteShortcuts(shortcuts);
        // Dispatch delete db events
        eventBatch.flush();
        // Dispatch reset event
        ResetEvent.post();
    }

    /**
     * Replaces any entry that has the same key and modifier. For example, saving 'a' with modifier
     * M while 'a'/M exists removes the old entry, queues Delete then Insert, and the table's
     * replace on its primary key (key, key_modifier) overwrites the stored row.
     */
    private void saveShortcuts(ShortcutEntry... shortcuts) {
        if (shortcuts == null || shortcuts.length == 0) {
            Log.w(LOG_TAG, "empty record set skipped");
            return;
        }

        // Forcibly configure the UO setting to enabled for any new or modified keyboard shortcut
        ensureLauncherSettingEnabled();

        EventBatch eventBatch = new EventBatch();
        for (ShortcutEntry shortcut : shortcuts) {
            if (shortcut == null) Log.e(LOG_TAG, "null record skipped");
            // Fetch an existing keyboard shortcut with the key and key modifier
            ShortcutEntry existingShortcut = findShortcut(shortcut.key, shortcut.keyType);
            // The old entry must leave both the list and the map; otherwise findShortcut and
            // getShortcutsByComponent could still return it.
            if (existingShortcut != null) {
                // Remove from in-memory list
                this.shortcuts.remove(existingShortcut);
                this.componentNames.remove(existingShortcut);

                // Queue delete event
                eventBatch.add(DatabaseOperationEvent.Builder.create()
                        .setOperation(DatabaseOperation.Delete)
                        .setShortcutType(existingShortcut.shortcutType)
                        .setKey(existingShortcut.key)
                        .setModifier(existingShortcut.keyType)
                        .setSeed(existingShortcut.preseeded)
                );
            }

            // Add to in-memory list
            this.shortcuts.add(shortcut);
            // Only preseeded entries get a resolved component, matching what loadShortcuts builds
            // on reload.
            if (shortcut.preseeded) {
                // Resolve the target component for seeded shortcuts
                Intent intent = shortcut.toLaunchIntent();
                // resolveActivity returns null when no installed activity handles the intent, and
                // such entries stay out of the map.
                ComponentName resolvedLauncherIntent = intent.resolveActivity(LauncherApplication.getInstance().getPackageManager());
                if (resolvedLauncherIntent != null) {
                    this.componentNames.put(shortcut, resolvedLauncherIntent);
                }
            }

            // Queue insert event
            eventBatch.add(DatabaseOperationEvent.Builder.create()
                    .setOperation(DatabaseOperation.Insert)
                    .setShortcutType(shortcut.shortcutType)
                    .setKey(shortcut.key)
                    .setModifier(shortcut.keyType)
                    .setSeed(shortcut.preseeded)
            );
        }
        // Save to db
        LauncherDatabaseHelper.getInstance().keyboardShortcuts.saveShortcuts(shortcuts);
        // Dispatch events
        eventBatch.flush();
        // Dispatch reset event
        ResetEvent.post();
    }

    /**
     * Clears and rebuilds both collections from readAll, which creates the table first if it does
     * not exist, so the in-memory state always mirrors the database afterwards.
     */
    private void loadShortcuts() {
        shortcuts.clear();
        shortcuts.addAll(LauncherDatabaseHelper.getInstance().keyboardShortcuts.readAll());

        componentNames.clear();
        for (ShortcutEntry shortcut : shortcuts) {
            // Resolve the target component for seeded shortcuts
            if (shortcut.preseeded) {
                Intent intent = shortcut.toLaunchIntent();
                ComponentName resolvedLauncherIntent = intent.resolveActivity(LauncherApplication.getInstance().getPackageManager());
                if (resolvedLauncherIntent != null) {
                    this.componentNames.put(shortcut, resolvedLauncherIntent);
                }
            }
        }
    }

    /**
     * Writes the preference only when isUniversalOnboardingConfigured is false, which avoids a
     * redundant write.
     */
    private void ensureLauncherSettingEnabled() {
        LauncherPreferences launcherPrefs = LauncherPreferences.getInstance(LauncherApplication.getContext());
        if (!launcherPrefs.isUniversalOnboardingConfigured()) {
            launcherPrefs.setUniversalOnboardingConfigured(true);
        }
    }

    /**
     * Linear scan comparing the char and modifier with ==; it returns null when nothing matches.
     */
    public synchronized ShortcutEntry findShortcut(char key, KeyModifier modifier) {
        for (ShortcutEntry shortcut : this.shortcuts) {
            if (shortcut.key == key && shortcut.keyType == modifier) {
                return shortcut;
            }
        }
        return null;
    }

    /**
     * compareTo returning 0 means the package and the class name both match. The results follow
     * HashMap iteration order, not list order, and a null argument returns an empty list.
     */
    public synchronized List<ShortcutEntry> getShortcutsByComponent(ComponentName componentName) {
        List<ShortcutEntry> result = new ArrayList<>();
        if (componentName != null) {
            for (Map.Entry<ShortcutEntry, ComponentName> mapEntry : this.componentNames.entrySet()) {
                if (mapEntry.getValue() != null) {
                    if (componentName.compareTo(mapEntry.getValue()) == 0) {
                        result.add(mapEntry.getKey());
                    }
                }
            }
        }
        return result;
    }

    /**
     * A null modifier returns an empty list instead of matching entries.
     */
    public synchronized List<ShortcutEntry> getShortcutsByModifier(KeyModifier modifier) {
        List<ShortcutEntry> result = new ArrayList<>();
        if (modifier != null) {
            for (ShortcutEntry shortcut : this.shortcuts) {
                if (modifier == shortcut.keyType) {
                    result.add(shortcut);
                }
            }
        }
        return result;
    }

    /**
     * Returns a copy of the list so callers can iterate without holding the lock; the entry
     * objects themselves are shared.
     */
    public synchronized List<ShortcutEntry> getAllShortcuts() {
        List<ShortcutEntry> result = new ArrayList<>();
        result.addAll(this.shortcuts);
        return result;
    }

    /**
     * Replaces the in-memory state with the database contents.
     */
    public synchronized void onEvent(HomeReadyEvent event) {
        loadShortcuts();
    }

    /**
     * Deletes all matches in one call, so a package removal produces a single database transaction
     * and a single ResetEvent.
     */
    public synchronized void onEventAsync(PackageRemovedEvent event) {
        // Delete all shortcuts that target the removed package
        List<ShortcutEntry> pkgShortcuts = getShortcutsByPackage(event.packageName);
        if (!pkgShortcuts.isEmpty()) {
            deleteShortcuts(pkgShortcuts.toArray(new ShortcutEntry[0]));
        }
    }

    /**
     * When an entry exists for the key and modifier, posts ShortcutAddEvent with that entry; this
     * class's ShortcutAddEvent handler then passes the entry to deleteShortcuts.
     */
    public synchronized void onEventAsync(KeyShortcutEvent event) {
        ShortcutEntry shortcut = findShortcut(event.key, event.modifier);
        if (shortcut == null) {
            Log.w(LOG_TAG, "asked to remove invalid keyboard shortcut that does not exist");
            return;
        }
        ShortcutAddEvent.post(shortcut);
    }

    /**
     * Hands the event's entry to deleteShortcuts.
     */
    public synchronized void onEventAsync(ShortcutAddEvent event) {
        deleteShortcuts(event.shortcut);
    }

    /**
     * Hands the event's entry to saveShortcuts, which replaces any entry that has the same key and
     * modifier.
     */
    public synchronized void onEventAsync(ShortcutRemoveEvent event) {
        saveShortcuts(event.shortcut);
    }
}
