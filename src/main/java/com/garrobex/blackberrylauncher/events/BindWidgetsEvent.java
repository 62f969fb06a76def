/*
 * Posts a request, carrying a target panel and a widget span in cells, on the application event
 * bus.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.common.LauncherApplication;
import android.util.Log;

public class BindWidgetsEvent {
    public final ContainerType panel;
    public final int spanX;
    public final int spanY;

    public BindWidgetsEvent(final ContainerType panel, final int spanX, final int spanY) {
        this.panel = panel;
        this.spanX = spanX;
        this.spanY = spanY;
    }

    /**
     * Posts only when both spans are at least 1; panel is not checked and may be null.
     */
    public static void post(final ContainerType panel, final int spanX, final int spanY) {
        if (spanX > 0 && spanY > 0) {
            LauncherApplication.getEventBus().post(new BindWidgetsEvent(panel, spanX, spanY));
        } else {
            Log.e("BBL", "Failed to post BindWidgetsEvent");
        }
    }
}
