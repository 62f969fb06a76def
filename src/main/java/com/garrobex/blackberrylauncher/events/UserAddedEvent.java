/*
 * Announces a user together with its serial number, which post looks up through UserManager at
 * posting time so subscribers need no Context to get it.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class UserAddedEvent {
    public final long serialNumber;
    /**
     * Unlike the serial number, this field is not final and can be reassigned after posting.
     */
    public UserHandle userHandle;

    protected UserAddedEvent(UserHandle userHandle, long serialNumber) {
        this.serialNumber = serialNumber;
        this.userHandle = userHandle;
    }

    public static void post(Context context, UserHandle userHandle) {
        if (context == null || userHandle == null) {
            Logger.errorMessage("parameter is null");
            return;
        }
        UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        LauncherApplication.getEventBus().post(new UserAddedEvent(userHandle, manager.getSerialNumberForUser(userHandle)));
    }
}
