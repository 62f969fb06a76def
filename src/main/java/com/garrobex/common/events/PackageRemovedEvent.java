/*
 * Announces a removed package name on the app event bus; post drops a null name with an error log,
 * and the protected constructor bypasses that check.
 */
package com.garrobex.common.events;

import android.util.Log;

import com.garrobex.common.LauncherApplication;

public class PackageRemovedEvent {
    private final static String LOG_TAG = "l";

    public final String packageName;

    protected PackageRemovedEvent(String packageName) {
        this.packageName = packageName;
    }

    public static void post(String packageName) {
        if (packageName != null) {
            LauncherApplication.getEventBus().post(new PackageRemovedEvent(packageName));
        }
        else {
            Log.e(LOG_TAG, "Missing mandatory attribute");
        }
    }
}
