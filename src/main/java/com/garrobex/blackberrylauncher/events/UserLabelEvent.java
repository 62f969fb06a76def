/*
 * Posts a label string for a user on the application bus; post logs an error and sends nothing
 * when either the name or the user is null.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class UserLabelEvent {

    public final String name;
    public final UserHandle userHandle;

    protected UserLabelEvent(String name, UserHandle userHandle) {
        this.name = name;
        this.userHandle = userHandle;
    }

    public static void post(String name, UserHandle userHandle) {
        if (name == null || userHandle == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new UserLabelEvent(name, userHandle));
    }

}
