/*
 * Posts an array of names for a user; post rejects a null or empty array and a null user, logging
 * the same error text for all three cases.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class UserStringArrayEvent {

    public final String[] names;
    public final UserHandle userHandle;

    protected UserStringArrayEvent(String[] names, UserHandle userHandle) {
        this.names = names;
        this.userHandle = userHandle;
    }

    public static void post(String[] names, UserHandle userHandle) {
        if (names == null || names.length <= 0 || userHandle == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new UserStringArrayEvent(names, userHandle));
    }

}
