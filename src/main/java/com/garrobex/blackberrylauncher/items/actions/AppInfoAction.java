/*
 * Opens the system app-details screen for the package of an intent's component, in the user
 * profile named by a serial number. onClick checks in order the intent, the current activity, the
 * profile and the component, and returns false as soon as one is missing. A missing component or a
 * failed start also shows a short toast. A package that the activity's clone manager reports as
 * cloned opens the virtual app screen instead, and the view, when given, seeds a scale-up
 * animation.
 */
package com.garrobex.blackberrylauncher.items.actions;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.View;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.CloneAppManager;
import com.garrobex.common.Logger;
import com.garrobex.common.LauncherApplication;

/**
 * Handles launching an App info dialog from intents.
 */
public class AppInfoAction implements ViewAction {
    private Intent intent;
    /**
     * A profile serial number, not a user id: it is turned into a UserHandle through UserManager
     * each time onClick runs.
     */
    private long userId;

    public AppInfoAction(Intent intent, long userId) {
        this.intent = intent;
        this.userId = userId;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean onClick(View view) {
        if (intent == null) {
            return false;
        }

        // This context is later cast to MainActivity, so the current activity must be of that
        // class or the cast throws.
        Context context = LauncherApplication.getInstance().getCurrentActivity();
        if (context == null) {
            Logger.warnMessage("Context is null.");
            return false;
        }

        ActivityOptions options = null;
        if (view != null) {
            // The animation grows from the view's top-left corner (0, 0) over its measured size.
            // With no view, options stay null and no options bundle is passed on.
            options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        UserHandle user = ((UserManager)(context.getSystemService(Context.USER_SERVICE)))
                .getUserForSerialNumber(this.userId);

        // getUserForSerialNumber yields null for a serial with no matching user, and in that case
        // nothing is shown.
        if (user == null) {
            return false;
        }

        ComponentName component = intent.getComponent();
        if (component == null) {
            Logger.warnMessage(String.format("The Intent's component has to be non null to display App Info -  %s", intent.toUri(0)));
            Toast.makeText(context, R.string.app_info_cannot_be_started, Toast.LENGTH_SHORT).show();
            return false;
        }

        String componentPackage = component.getPackageName();
        MainActivity mainActivity = (MainActivity)context;
        CloneAppManager cloneAppManager = mainActivity.getCloneAppManager();
        // A cloned package returns true right after starting the virtual app screen, so the
        // details activity is never started for it.
        if (cloneAppManager != null && cloneAppManager.hasClonePackage(componentPackage)) {
            // Cloned packages open the virtual app screen instead of the app info screen.
            mainActivity.startActivity(CloneAppManager.createVirtualAppIntent());
            return true;
        }

        try {
            apps.startAppDetailsActivity(component,
                    user, null, options != null ? options.toBundle() : null);
        } catch (IllegalStateException e) {
            Logger.warnMessage(String.format("Illegal state exception starting app details activity for %s\n%s",
                                             intent.toUri(0), e.getMessage()));
            Toast.makeText(context, R.string.app_info_cannot_be_started, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
