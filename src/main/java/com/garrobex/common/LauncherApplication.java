package com.garrobex.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

/**
 * The launcher's process: holds the one event bus and the activity the launcher shows.
 */
public class LauncherApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static LauncherApplication instance;

    private static final EventBus eventBus = new EventBus();

    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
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

    /** The activity on screen, or null when none is. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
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
        }
    }
}
