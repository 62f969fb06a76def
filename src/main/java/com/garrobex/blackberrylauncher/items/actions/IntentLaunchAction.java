/*
 * Starts an item's intent when it is clicked, choosing among three launch paths. createIntent
 * copies the stored intent, wraps untyped or third-party call intents in a permission-requesting
 * activity, and makes sure FLAG_ACTIVITY_NEW_TASK is set. launch then sends intents that carry a
 * "shortcut_id" extra to LauncherApps.startShortcut, and launcher main activities in another
 * profile to startMainActivity. Everything else is resolved through PackageManager and started
 * with context.startActivity. Successful activity starts are reported along with the click source,
 * while failures log, show a toast and return false.
 */
package com.garrobex.blackberrylauncher.items.actions;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.View;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.events.LaunchedActivityReport;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.common.permissions.PermissionRequest;
import com.garrobex.common.permissions.ThirdPartyPermissionRequestingActivity;
import com.garrobex.shortcuts.ShortcutType;

/**
 * This class is used to start intents via calls to onClickWithSource() from the SourceClickHandler interface,
 * or calls to launch() from the ViewableLaunchHandler interface.
 */
public class IntentLaunchAction implements ViewableLaunchHandler {
    /**
     * The stored intent is never modified here; createIntent always works on a copy or a wrapper.
     */
    private Intent intent;
    private ShortcutInfo shortcut;
    /**
     * A profile serial number, resolved to a UserHandle on each launch.
     */
    private long userId;

    public IntentLaunchAction(Intent intent, long userId) {
        this.intent = intent;
        this.userId = userId;
        this.shortcut = null;
    }

    public IntentLaunchAction(ShortcutInfo shortcut, Intent intent, long userId) {
        this.intent = intent;
        this.userId = userId;
        this.shortcut = shortcut;
    }

    @SuppressWarnings("deprecation")
    private ActivityOptions createOptions(Context context, View view) {
        ActivityOptions options;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            options = ActivityOptions.makeCustomAnimation(context, R.anim.task_open_enter, R.anim.no_anim);
        } else {
            int[] location = new int[2];

            view.getLocationOnScreen(location);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();

            View idleView = view.getRootView();
            if (idleView == null) {
                idleView = view;
            }

            // The start rectangle is in screen coordinates and uses the root view as its
            // reference. For example, a 96×96 icon at screen (120, 640) animates from that box.
            options = ActivityOptions.makeScaleUpAnimation(idleView,
                    location[0], location[1], width, height);
        }
        return options;
    }

    /**
     * Returns null only when no intent is stored. Any result it returns has FLAG_ACTIVITY_NEW_TASK
     * set.
     */
    private Intent createIntent() {
        if (intent == null) {
            return null;
        }

        // Copy so that we don't mess with the original intent
        Intent viewableIntent = new Intent(intent);

        if (Intent.ACTION_CALL.equals(intent.getAction())) {
            String shortcutType = intent.getStringExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE");
            // A type name that maps to anything other than THIRD_PARTY leaves the plain copy in
            // place.
            if (shortcutType == null || ShortcutType.fromName(shortcutType) == ShortcutType.THIRD_PARTY) {
                // Untyped and third-party call shortcuts go through the
                // permissions-requesting activity

                viewableIntent = new Intent(LauncherApplication.getContext(), ThirdPartyPermissionRequestingActivity.class);
                // The wrapper carries the original intent unchanged, together with the CALL_PHONE
                // permission request it must get first.
                viewableIntent.putExtra("intent", intent);
                viewableIntent.putExtra("feature_permission_info", new PermissionRequest.Builder()
                        .setExplanation(R.string.permissions_feature_call_phone)
                        .setTitle(R.string.permissions_explanation_call_phone)
                        .addPermission(LauncherApplication.getContext(), Manifest.permission.CALL_PHONE,
                                R.string.permissions_rationale_phone_for_call_phone)
                        .build());
            }
        }

        // When NEW_TASK is missing, setFlags replaces every existing flag with NEW_TASK alone, so
        // a copy with only CLEAR_TOP ends up with NEW_TASK only. When NEW_TASK is already present,
        // the flags stay as they are.
        if ((viewableIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            viewableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return viewableIntent;
    }

    private Intent applyActivityFlags(ResolveInfo resolveInfo, Intent typedIntent) {
        // Only one activity class name gets extra flags. addFlags keeps whatever flags the intent
        // already had, and every other activity passes through unchanged.
        switch (resolveInfo.activityInfo.name) {
            case "com.google.android.music.ui.TrackContainerActivity":
                typedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                break;
            default:
                break;
        }

        return typedIntent;
    }

    /**
     * Returns non-null only for an explicit ACTION_MAIN intent in CATEGORY_LAUNCHER when both apps
     * and user are available. Anything else makes launch take the PackageManager path.
     */
    private LauncherActivityInfo resolveLauncherActivity(Intent intent, LauncherApps apps, UserHandle user) {
        if (apps == null
                || user == null
                || intent.getComponent() == null
                || intent.getAction() == null
                || !intent.getAction().equals(Intent.ACTION_MAIN)
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            return null;
        }

        return apps.resolveActivity(intent, user);
    }

    @SuppressWarnings("deprecation")
    private ResolveInfo resolveIntent(Intent intent, PackageManager pm) {
        if (pm != null) {
            // The match mode depends on the original intent's component
            if(this.intent.getComponent() != null) {
                return pm.resolveActivity(intent, 0);
            } else {
                return pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            }
        }

        return null;
    }

    /**
     * The shortcut id comes from the "shortcut_id" extra and the package from the intent's
     * package. Below API 25 the deliberate throw sends control straight to the failure branch, so
     * no launch is tried.
     */
    public boolean startShortcut(Context context, Intent intent,
            ActivityOptions options, UserHandle user) {
        LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);

        boolean didLaunch;
        try {
            if (!LauncherUtils.atLeastApi25) {
                throw new Exception();
            }
            Bundle optionsBundle = options != null ? options.toBundle() : null;
            apps.startShortcut(intent.getPackage(), intent.getStringExtra("shortcut_id"), intent.getSourceBounds(), optionsBundle, user);
            didLaunch = true;
        } catch (Exception e) {
            didLaunch = false;

            // A disabled message supplied with the shortcut is shown in preference to the generic
            // "cannot be started" text.
            if (intent != null && intent.getStringExtra("com.garrobex.shortcuts.EXTRA_DISABLED_MESSAGE") != null) {
                Toast.makeText(context, intent.getStringExtra("com.garrobex.shortcuts.EXTRA_DISABLED_MESSAGE"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.app_cannot_be_started, Toast.LENGTH_SHORT).show();
            }
        }
        return didLaunch;
    }

    @Override
    public boolean onClickWithSource(View view, String source) {
        // Passes a null item; launch works only from the stored intent.
        return launch(null, view, source);
    }

    @Override
    public boolean launch(LauncherItem item, View view, String source) {
        Context context = LauncherApplication.getInstance().getCurrentActivity();

        Intent intent = createIntent();
        if (context == null) {
            Logger.errorMessage("Null activity context, using application context");

            // Starting from the application context requires a new task, so the flags on the copy
            // are reset to NEW_TASK alone.
            context = LauncherApplication.getInstance().getApplicationContext();
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        UserHandle user = ((UserManager)context.getSystemService(Context.USER_SERVICE)).
                getUserForSerialNumber(userId);

        ActivityOptions options = null;
        if (context == null) {
            Logger.errorMessage("Null context, can't start activity.");
            return false;
        }
        if (intent == null) {
            Logger.errorMessage("Null intent, can't start activity.");
            Toast.makeText(context, R.string.app_cannot_be_started, Toast.LENGTH_SHORT).show();
            return false;
        }

        options = createOptions(context, view);

        // Pinned shortcut intents, marked by the "shortcut_id" extra, skip activity resolution
        // entirely.
        if (intent.getStringExtra("shortcut_id") != null) {
            return startShortcut(context, intent, options, user);
        }

        // True when the intent carries a shortcut-type extra. It is only forwarded to the launch
        // report.
        boolean shortcut = intent.getStringExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE") != null;
        LauncherActivityInfo launcherIntent = resolveLauncherActivity(intent, apps, user);
        // A launcher entry in a profile other than this process's own goes through LauncherApps,
        // because context.startActivity starts activities in the launcher's own user.
        if (launcherIntent != null &&
                !android.os.Process.myUserHandle().equals(user)) {
            try {
                apps.startMainActivity(intent.getComponent(),
                        user, null, options.toBundle());
                LaunchedActivityReport.send(launcherIntent, source, userId, shortcut);
            } catch (RuntimeException e) {
                Logger.errorMessage(
                        String.format("Error starting activity for %s\n%s",
                                intent.toUri(0),
                                e.getMessage()));
                Toast.makeText(context, R.string.app_cannot_be_started, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // Same-profile entries and non-launcher intents are resolved first, so an intent with
            // no matching activity gets a toast rather than an exception.
            ResolveInfo resolveIntent = resolveIntent(intent, context.getPackageManager());
            if (resolveIntent != null) {
                try {
                    // The flags tuned for the resolved activity are applied to the intent itself
                    // just before it is started.
                    context.startActivity(applyActivityFlags(resolveIntent, intent), options.toBundle());
                    LaunchedActivityReport.send(resolveIntent, source, userId, shortcut);
                } catch (RuntimeException e) {
                    Logger.errorMessage(
                            String.format("Error starting activity for %s\n%s",
                                    intent.toUri(0),
                                    e.getMessage()));
                    Toast.makeText(context, R.string.app_cannot_be_started, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                Logger.warnMessage(String.format("Intent is unresolvable %s", intent.toUri(0)));
                Toast.makeText(context, R.string.app_cannot_be_started, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }
}
