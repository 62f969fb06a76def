/*
 * Posts an event carrying package names and the user they belong to on the application event bus.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * Event that includes a list of package names and their user handle
 */
public class PackageNamesEvent {
    public final String[] packageNames;
    public final UserHandle user;

    protected PackageNamesEvent(String[] packageNames, UserHandle user) {
        this.packageNames = packageNames;
        this.user = user;
    }

    /**
     * Only the user is checked; packageNames is passed through even if null or empty.
     */
    public static void post(String[] packageNames, UserHandle user) {
        if (user != null) {
            LauncherApplication.getEventBus().post(new PackageNamesEvent(packageNames, user));
        } else {
            Logger.errorMessage("parameter is null");
        }
    }
}
