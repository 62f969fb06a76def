/*
 * Announces a component together with its user on the application bus. The private constructor
 * leaves post as the only way to create one, and post drops the event with an error log if either
 * value is null.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.ComponentName;
import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class ComponentUserEvent {

    public final ComponentName componentName;
    public final UserHandle userHandle;

    private ComponentUserEvent(ComponentName componentName, UserHandle userHandle) {
        this.componentName = componentName;
        this.userHandle = userHandle;
    }

    public static void post(ComponentName componentName, UserHandle userHandle) {
        if (componentName == null || userHandle == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new ComponentUserEvent(componentName, userHandle));
    }
}
