package com.garrobex.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.garrobex.blackberrylauncher.WidgetIdAllocator;
import com.garrobex.blackberrylauncher.model.LauncherModel;

import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.blackberrylauncher.data.PackageTracker;
import com.garrobex.blackberrylauncher.icons.AppIconLoader;
import com.garrobex.blackberrylauncher.icons.ImageCache;
import com.garrobex.common.analytics.AnalyticsTracker;
import com.garrobex.shortcuts.support.KeyEventHandler;
import com.garrobex.shortcuts.support.ShortcutRegistry;

import de.greenrobot.event.EventBus;

/**
 * The launcher's process: holds the one event bus and the activity the launcher shows.
 */
public class LauncherApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static LauncherApplication instance;

    private static final EventBus eventBus = new EventBus();

    private static final LauncherModel launcherModel = new LauncherModel();

    private WidgetIdAllocator widgetIdAllocator;

    private Activity currentActivity;

    private boolean launcherActive;

    /** The shortcut creators and app shortcuts on the device, made in onCreate. */
    public ShortcutRegistry shortcutRegistry;

    /** Runs the KeyboardShortcutEvents of key presses and CommandReceiver; one per bus, like the bus. */
    private static final KeyEventHandler keyEventHandler = new KeyEventHandler();

    private static final AppCache appCache = new AppCache();

    private AppIconLoader widgetPreviewLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        shortcutRegistry = new ShortcutRegistry(this);
        if (!eventBus.isRegistered(keyEventHandler)) {
            eventBus.register(keyEventHandler);
        }
        // Sums activity use and forwards analytics events to the reporter; it subscribes itself to the bus.
        new AnalyticsTracker(this);
        // Shows the tutorial hints; it subscribes itself, so it hears the hint events from the start.
        TutorialManager.getInstance();
    }

    public static LauncherApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static EventBus getEventBus() {
        return eventBus;
    }

    /** The model: its builder applies the model events to the layout. */
    public static LauncherModel getLauncherModel() {
        return launcherModel;
    }

    private static TimeTracker timeTracker;

    /** Times the screens record (e.g. when the quick actions were last shown), made on first use. */
    public static synchronized TimeTracker getTimeTracker() {
        if (timeTracker == null) {
            timeTracker = new TimeTracker(getAppContext());
        }
        return timeTracker;
    }

    /** The launcher's AppWidgetHost, made on first use. */
    public synchronized WidgetIdAllocator getWidgetIdAllocator() {
        if (widgetIdAllocator == null) {
            widgetIdAllocator = new WidgetIdAllocator(this);
        }
        return widgetIdAllocator;
    }

    /** The launchable activities of every profile, filled by DataAgent. */
    public AppCache getAppCache() {
        return appCache;
    }

    public PackageTracker getPackageTracker() {
        return PackageTracker.getInstance();
    }

    /** Renders widget previews off the main thread and keeps them; made on first use. */
    public synchronized AppIconLoader getWidgetPreviewLoader() {
        if (widgetPreviewLoader == null) {
            widgetPreviewLoader = new AppIconLoader(this);
            widgetPreviewLoader.setCacheParams(new ImageCache.CacheParams());
        }
        return widgetPreviewLoader;
    }

    /** The rendered widget previews. */
    public AppIconLoader getIconCache() {
        return getWidgetPreviewLoader();
    }

    /** The context whose resources size the launcher's icons. */
    public Context getIconResources() {
        return this;
    }

    /** True while a launcher activity exists. */
    public boolean isActivityRunning() {
        return currentActivity != null;
    }

    /** The launcher's MainActivity while it exists, or null when none does. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** True while the launcher's MainActivity is resumed. */
    public boolean isLauncherActive() {
        return launcherActive;
    }

    /**
     * Only the launcher's MainActivity is tracked. It is matched by name, so this class does not
     * depend on the activity's class.
     */
    private static boolean isLauncherActivity(Activity activity) {
        return "com.garrobex.blackberrylauncher.MainActivity".equals(activity.getClass().getName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isLauncherActivity(activity)) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isLauncherActivity(activity)) {
            currentActivity = activity;
            launcherActive = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == currentActivity) {
            launcherActive = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
            launcherActive = false;
        }
    }
}
