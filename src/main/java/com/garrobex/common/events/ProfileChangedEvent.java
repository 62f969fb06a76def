/*
 * Posts a user id with a Context on the app event bus; only a null context is rejected with an
 * error log, while any long user id, including zero, is passed through.
 */
package com.garrobex.common.events;

import android.content.Context;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class ProfileChangedEvent {
    public final Context context;
    public final long userId;

    protected ProfileChangedEvent(Context context, long userId) {
        this.context = context;
        this.userId = userId;
    }

    public static void post(Context context, long userId) {
        if (context != null) {
            LauncherApplication.getEventBus().post(new ProfileChangedEvent(context, userId));
        }
        else {
            Logger.errorMessage("parameter is null");
        }
    }
}
