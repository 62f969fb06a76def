/*
 * Opens the system app-details screen for a widget's provider component, in the widget's own
 * profile, with an animation starting from the clicked view. It returns false when there is no
 * widget info or no current activity, and true once the start call returns.
 */
package com.garrobex.blackberrylauncher.items.actions;

import android.app.ActivityOptions;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.view.View;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class WidgetAppInfoAction implements ViewAction {
    private AppWidgetProviderInfo widgetInfo;

    public WidgetAppInfoAction(AppWidgetProviderInfo widgetInfo) {
        this.widgetInfo = widgetInfo;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean onClick(View view) {
        if (widgetInfo == null) {
            return false;
        }

        Context context = LauncherApplication.getInstance().getCurrentActivity();
        if (context == null) {
            Logger.warnMessage("Context is null.");
            return false;
        }

        // Unlike the app-item action, this reads the view's measured size without a null check, so
        // the view must be non-null.
        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                                                                       view.getMeasuredWidth(),
                                                                       view.getMeasuredHeight());

        LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // Exceptions from startAppDetailsActivity are not caught here and reach the caller.
        apps.startAppDetailsActivity(widgetInfo.provider, widgetInfo.getProfile(), null, options.toBundle());
        return true;
    }
}
