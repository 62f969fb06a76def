/*
 * Registers a launchable activity with Robolectric so that both the package manager and
 * LauncherApps report it, and returns the LauncherActivityInfo that tests put into AppCache
 * entries. install adds the activity with its label to the shadow package manager and gives it a
 * MAIN/LAUNCHER intent filter. It then builds a LauncherActivityInfo for the current user and adds
 * it to the shadow LauncherApps.
 */
package com.garrobex.blackberrylauncher.data;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Installs launchable apps in Robolectric's package manager and LauncherApps.
 */
public final class TestApps {
    private TestApps() {
    }

    public static LauncherActivityInfo install(String packageName, String className, String label) {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(packageName, className);
        // addActivityIfNotPresent reuses the ActivityInfo if the component was installed before.
        // The label is set on both the activity and its application, so either lookup yields it.
        ActivityInfo activity = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);

        // The internal record ties the activity to the current user's handle, the same user
        // LauncherApps is given below.
        LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(activity,
                new IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle());
        // LauncherActivityInfo has no public constructor for apps, so it is built by reflection
        // from the context and the internal record.
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class, internal));
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        shadowOf(launcherApps).addActivity(Process.myUserHandle(), info);
        return info;
    }
}
