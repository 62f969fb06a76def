/*
 * Posts a names array with a user where only the user is checked; a null or empty array is posted
 * as is, so subscribers must handle both.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class UserStringArrayNullableEvent {

    public final String[] names;
    public final UserHandle userHandle;

    protected UserStringArrayNullableEvent(String[] names, UserHandle userHandle) {
        this.names = names;
        this.userHandle = userHandle;
    }

    public static void post(String[] names, UserHandle userHandle) {
        if (userHandle == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new UserStringArrayNullableEvent(names, userHandle));
    }
}
