/*
 * Signals a widget change for a package under a user. post requires both values, logging an error
 * and skipping the post when either is null, so events sent through post carry no nulls.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class WidgetChangedEvent {
    private final static String LOG_TAG = WidgetChangedEvent.class.getSimpleName();

    public final String packageName;
    public final UserHandle userHandle;

    protected WidgetChangedEvent(String packageName, UserHandle userHandle) {
        this.packageName = packageName;
        this.userHandle = userHandle;
    }

    public static void post(String packageName, UserHandle userHandle) {
        if (packageName == null || userHandle == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new WidgetChangedEvent(packageName, userHandle));
    }
}
