/*
 * Posts an event on the application event bus that carries a time in milliseconds.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

/**
 * Event that includes a timestamp
 */
public class TimestampEvent {
    public final long timestamp;

    protected TimestampEvent(long timestampInMillis) {
        timestamp = timestampInMillis;
    }

    /**
     * The value is passed through unchecked, so zero or negative values are posted as they are.
     */
    public static void post(long timestampInMillis) {
        LauncherApplication.getEventBus().post(new TimestampEvent(timestampInMillis));
    }
}
