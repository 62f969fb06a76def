/*
 * Names a package under a specific user for bus subscribers; post requires both values and logs an
 * error instead of posting when either is null.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class UserPackageEvent {

    public final String packageName;
    public final UserHandle userHandle;

    protected UserPackageEvent(String packageName, UserHandle userHandle) {
        this.packageName = packageName;
        this.userHandle = userHandle;
    }

    public static void post(String packageName, UserHandle userHandle) {
        if (packageName == null || userHandle == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new UserPackageEvent(packageName, userHandle));
    }
}
