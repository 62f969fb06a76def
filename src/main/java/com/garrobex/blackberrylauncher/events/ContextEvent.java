/*
 * Hands a Context to bus subscribers; a null context is logged and not posted, so the public field
 * is non-null for every event sent through post.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.Context;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class ContextEvent {
    public final Context context;

    protected ContextEvent(Context context) { this.context = context; }

    public static void post(Context context) {
        if (context == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new ContextEvent(context));
    }
}
