package com.garrobex.shortcuts;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.common.database.LauncherDatabaseHelper;
import com.garrobex.shortcuts.events.ShortcutRemoveEvent;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.util.ShortcutIntents;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Shared steps of the keyboard shortcut tests: a fresh shortcut cache per test, an installed app,
 * and waiting for the background loaders and the bus's async savers.
 */
final class ShortcutTestSupport {
    private ShortcutTestSupport() {
    }

    /** The cache and the database helper are process singletons; each test starts without them. */
    static void resetSingletons() throws Exception {
        Field cache = KeyboardShortcutCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        Object old = cache.get(null);
        if (old != null && LauncherApplication.getEventBus().isRegistered(old)) {
            LauncherApplication.getEventBus().unregister(old);
        }
        cache.set(null, null);
        Field db = LauncherDatabaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((LauncherDatabaseHelper) db.get(null)).close();
        }
        db.set(null, null);
        // Made here on the main thread: creating the database builds the launcher model, which
        // needs a looper.
        KeyboardShortcutCache.getInstance();
    }

    /** Installs a launchable app with one activity, as the package manager lists it. */
    static ComponentName installApp(String packageName, String label) {
        Context context = LauncherApplication.getAppContext();
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = component.getClassName();
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        activity.applicationInfo = new android.content.pm.ApplicationInfo();
        activity.applicationInfo.packageName = packageName;
        activity.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Saves an app shortcut for the key the way the assign picker does (the "remove" event saves). */
    static ShortcutEntry assignApp(ComponentName app, char key, KeyModifier modifier) throws Exception {
        Context context = LauncherApplication.getAppContext();
        ResolveInfo info = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).setComponent(app), 0);
        Intent legacy = ShortcutIntents.createLaunchIntent(context, ShortcutType.APP_LAUNCH.createIntent(), info);
        return assign((Intent) legacy.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT),
                legacy.getStringExtra(Intent.EXTRA_SHORTCUT_NAME), key, modifier);
    }

    static ShortcutEntry assign(Intent intent, String label, char key, KeyModifier modifier) throws Exception {
        ShortcutEntry entry = ShortcutEntry.createWithDefaults(null, modifier, key, false,
                ShortcutType.fromName(intent.getStringExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE")),
                label, null, intent, null);
        ShortcutRemoveEvent.post(entry);
        // The key may hold a default shortcut until the save replaces it.
        waitFor(() -> KeyboardShortcutCache.getInstance().findShortcut(key, modifier) == entry);
        return entry;
    }

    /** Runs the main looper until the condition holds (loaders and async savers use threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
