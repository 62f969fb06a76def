/*
 * Wraps a set of package names and the user they belong to, and puts it on the application event
 * bus through the static post method.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class PackageUpdateEvent {
    public final String[] packageNames;
    public final UserHandle user;

    protected PackageUpdateEvent(String[] packageNames, UserHandle user) {
        this.packageNames = packageNames;
        this.user = user;
    }

    public static void post(String[] packageNames, UserHandle user) {
        // A null user is only logged, and no event is posted; the package names are passed on
        // without any check.
        if (user != null) {
            LauncherApplication.getEventBus().post(new PackageUpdateEvent(packageNames, user));
        } else {
            Logger.errorMessage("parameter is null");
        }
    }
}
