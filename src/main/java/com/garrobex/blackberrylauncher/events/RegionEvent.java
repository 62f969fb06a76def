/*
 * Posts an event on the application event bus that pairs a Context with the four edges of a
 * rectangle. Subscribers read them back through the getters.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.Context;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * Event that includes a context and the four edges of a region
 */
public class RegionEvent {
    private Context context;
    /**
     * Stored exactly as passed; no check makes left lie below right or top below bottom.
     */
    private int left, top, right, bottom;

    protected RegionEvent(Context context, int left, int top, int right, int bottom) {
        this.context = context;

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Only the context is checked for null; a null context is logged and nothing is posted.
     */
    public static void post(Context context, int left, int top, int right, int bottom) {
        if (context != null) {
            LauncherApplication.getEventBus().post(new RegionEvent(context, left, top, right, bottom));
        } else {
            Logger.errorMessage("parameter is null");
        }
    }

    public Context getContext() {
        return context;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
