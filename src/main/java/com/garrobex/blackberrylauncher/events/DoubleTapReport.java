/*
 * Builds and submits a "double_tap" analytics event that carries only its name and a timestamp.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;

import com.garrobex.common.events.Event;

public class DoubleTapReport extends Event {
    private DoubleTapReport(Long timestamp) {
        super("double_tap", timestamp);
    }

    /**
     * The time is taken when send() is called.
     */
    public static void send() {
        Builder
                .create()
                .setTime(System.currentTimeMillis())
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        // No extra fields: the event's name and time describe it fully.
        return new Bundle();
    }

    /**
     * The builder only records the timestamp and creates the event.
     */
    protected final static class Builder extends EventBuilder {
        public static Builder create() {
            return new Builder();
        }

        public Builder setTime(Long time) {
            this.timestamp = time;
            return this;
        }

        @Override
        public DoubleTapReport build() {
            return new DoubleTapReport(timestamp);
        }
    }
}
