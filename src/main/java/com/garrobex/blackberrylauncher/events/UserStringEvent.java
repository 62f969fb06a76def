/*
 * Posts a single string with a user on the application bus; both must be non-null or post logs an
 * error and returns without posting.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class UserStringEvent {

    public final String name;
    public final UserHandle userHandle;

    protected UserStringEvent(String name, UserHandle userHandle) {
        this.name = name;
        this.userHandle = userHandle;
    }

    public static void post(String name, UserHandle userHandle) {
        if (name == null || userHandle == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new UserStringEvent(name, userHandle));
    }

}
