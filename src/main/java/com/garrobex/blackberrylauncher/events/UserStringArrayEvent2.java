/*
 * Posts a names array and a user as its own event type with the same checks as
 * UserStringArrayEvent: null or empty arrays and null users are logged and dropped.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class UserStringArrayEvent2 {

    public final String[] names;
    public final UserHandle userHandle;

    protected UserStringArrayEvent2(String[] names, UserHandle userHandle) {
        this.names = names;
        this.userHandle = userHandle;
    }

    public static void post(String[] names, UserHandle userHandle) {
        if (names == null || names.length <= 0 || userHandle == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new UserStringArrayEvent2(names, userHandle));
    }

}
