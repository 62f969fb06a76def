/*
 * Posts an event carrying an activity's component and the user profile it belongs to on the
 * application event bus. The static post() is the only way to create one outside subclasses.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.ComponentName;
import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * Event that includes a component name and user handle
 */
public class AppUserEvent {
    public final ComponentName componentName;
    public final UserHandle user;

    protected AppUserEvent(ComponentName component, UserHandle user) {
        this.componentName = component;
        this.user = user;
    }

    /**
     * Both arguments must be non-null; otherwise an error is logged and nothing is posted.
     */
    public static void post(ComponentName component, UserHandle user) {
        if ((component != null) && (user != null)) {
            LauncherApplication.getEventBus().post(new AppUserEvent(component, user));
        } else {
            Logger.errorMessage("parameter is null");
        }
    }
}
