/*
 * Keeps one shared manager that maps each ShortcutCondition to the activity components it governs
 * and sets those components' enabled state through PackageManager. The first getInstance call
 * registers a default set of shortcut types; scheduleApplyAll, called directly or through refresh,
 * later posts one Handler task. That task asks each condition for its target state and writes it
 * to every component whose current setting differs. Components that are user-disabled or disabled
 * until used are left as they are.
 */
package com.garrobex.shortcuts.conditions;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.ShortcutType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Activates and deactivates components based on conditions.
 */
public class ShortcutComponentManager {
    private static final String LOG_TAG = "e";

    /**
     * Created on the first getInstance call; later calls return it and their context is not used.
     */
    private static ShortcutComponentManager instance = null;

    /**
     * Types whose getCondition returns equal condition objects share one component set, so a
     * single state decision covers all of them.
     */
    private final Map<ShortcutCondition, Set<ComponentName>> componentsByCondition =
            new HashMap<>();

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
     * the scheduled pass runs on that thread.
     */
    private final Handler handler = new Handler();

    protected ShortcutComponentManager() {
    }

    public static ShortcutComponentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShortcutComponentManager();
            instance.applyDefaults(context.getPackageName());
        }

        return instance;
    }

    private void applyState(Context context,
                            ShortcutCondition condition,
                            Set<ComponentName> components) {
        if (condition == null || components == null || components.size() <= 0) {
            return;
        }

        // The target state is computed once per condition and applied to all its components; for
        // example, an IntentCondition with at least one resolvable intent yields ENABLED for every
        // component in the set.
        int enabledState = condition.getState(context);

        for (ComponentName component : components) {
            try {
                int currentState =
                        context.getPackageManager().getComponentEnabledSetting(component);

                // Only components whose setting differs from the target are written; a component
                // still at COMPONENT_ENABLED_STATE_DEFAULT differs from both ENABLED and DISABLED,
                // so it is always given an explicit state.
                final boolean isInvalidState = (PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER == currentState) ||
                        (PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED == currentState);

                if (!isInvalidState && currentState != enabledState) {
                    Log.i(LOG_TAG,
                            String.format("%1$s state change: %2$d to %3$d",
                                    component.flattenToString(),
                                    currentState,
                                    enabledState));

                    // DONT_KILL_APP keeps the app process running while its own components change
                    // state.
                    context.getPackageManager().setComponentEnabledSetting(component,
                            enabledState,
                            PackageManager.DONT_KILL_APP);
                }
            } catch (IllegalArgumentException e) {
                // An unknown component makes PackageManager throw IllegalArgumentException; it is
                // logged and the loop goes on with the remaining components.
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    private void applyDefaults(String packageName) {
        if (!LauncherUtils.isDeviceOwner()) {
            // When the Launcher is not the device owner, only this subset of shortcut components is managed.
            register(ShortcutType.VIEW_CONTACT, packageName);
            register(ShortcutType.VIEW_BATTERY_USAGE, packageName);
            register(ShortcutType.VIEW_DATA_USAGE, packageName);
            register(ShortcutType.NAVIGATE_TO_LOCATION, packageName);
            register(ShortcutType.PLAY_PLAYLIST, packageName);
            register(ShortcutType.COMPOSE_BBM, packageName);
            register(ShortcutType.VISIT_BOOKMARK, packageName);
            register(ShortcutType.VIEW_BOOKMARKS, packageName);
            register(ShortcutType.CREATE_JOT, packageName);
            register(ShortcutType.CAPTURE_AND_JOT, packageName);
            register(ShortcutType.PKB_QUICK_SETTINGS, packageName);
        } else {
            // As device owner every ShortcutType is registered; types without a condition or
            // activity name drop out inside register.
            ShortcutType[] shortcuts = ShortcutType.values();
            for (ShortcutType shortcut : shortcuts) {
                register(shortcut, packageName);
            }
        }
    }

    public void refresh() {
        // Outside device-owner mode nothing is scheduled, so components keep whatever state they
        // already have.
        if (LauncherUtils.isDeviceOwner()) {
            scheduleApplyAll(LauncherApplication.getAppContext());
        }
    }

    /**
     * Each call adds this component to the set held for the condition, so types sharing the same
     * condition are all kept.
     */
    public void register(ShortcutType shortcutType, String packageName) {
        final ShortcutCondition condition = shortcutType.getCondition();
        final String component = shortcutType.getActivityName();

        // Types with no condition or no activity name are never added, so their components are
        // never toggled here.
        if (condition == null || component == null) {
            return;
        }

        ComponentName componentName = new ComponentName(packageName, shortcutType.getActivityName());
        Set<ComponentName> components = componentsByCondition.get(condition);
        if (components == null) {
            components = new HashSet<>();
            componentsByCondition.put(condition, components);
        }

        if (componentName != null) {
            components.addAll(Arrays.asList(componentName));
        }
    }

    public void scheduleApplyAll(final Context context) {
        if (null != handler) {
            // Clearing every pending callback and message first collapses repeated calls into one
            // pass, so only the latest scheduled walk runs.
            handler.removeCallbacksAndMessages(null);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The map is read when the task runs rather than when it is posted, so
                    // registrations made in between are included.
                    for (Map.Entry<ShortcutCondition, Set<ComponentName>> entry : componentsByCondition.entrySet()) {
                        applyState(context, entry.getKey(), entry.getValue());
                    }
                }
            });
        }
    }
}
