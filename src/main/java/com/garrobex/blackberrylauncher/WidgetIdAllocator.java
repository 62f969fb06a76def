package com.garrobex.blackberrylauncher;

import android.appwidget.AppWidgetHost;
import android.content.Context;

/**
 * The launcher's AppWidgetHost: allocates and deletes app widget ids and creates the host views
 * of the widgets placed in the model. One per process, from LauncherApplication.
 */
public class WidgetIdAllocator extends AppWidgetHost {
    private static final int HOST_ID = 1024;

    public WidgetIdAllocator(Context context) {
        super(context, HOST_ID);
    }
}
