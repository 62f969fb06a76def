/*
 * Posts an event that wraps a Context on the application event bus. post() checks for null before
 * it sends.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.Context;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * Event that includes a context
 */
public class ContextEvent2 {
    private Context context;

    protected ContextEvent2(Context context) {
        this.context = context;
    }

    /**
     * A null context is logged as an error and no event is posted.
     */
    public static void post(Context context) {
        if (context != null) {
            LauncherApplication.getEventBus().post(new ContextEvent2(context));
        } else {
            Logger.errorMessage("parameter is null");
        }
    }
}
