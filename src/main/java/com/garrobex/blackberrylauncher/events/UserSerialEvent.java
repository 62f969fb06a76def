/*
 * Posts only the serial number of a user, resolved through UserManager from the given handle. The
 * handle itself is not kept, so subscribers see just the long value.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class UserSerialEvent {
    public final long serialNumber;

    protected UserSerialEvent(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public static void post(Context context, UserHandle userHandle) {
        if (context == null || userHandle == null) {
            Logger.errorMessage("parameter is null");
            return;
        }
        UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        LauncherApplication.getEventBus().post(new UserSerialEvent(manager.getSerialNumberForUser(userHandle)));
    }
}
