/*
 * Builds and submits a "fling_to_delete" analytics event that has no fields besides its name and
 * timestamp.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;

import com.garrobex.common.events.Event;

public class FlingToDeleteReport extends Event {
    private FlingToDeleteReport(Long timestamp) {
        super("fling_to_delete", timestamp);
    }

    /**
     * Sets no time, unlike DoubleTapReport, so the builder's default timestamp is used.
     */
    public static void send() {
        FlingToDeleteReport.Builder
                .create()
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        // An empty bundle: the event name alone records the gesture.
        return new Bundle();
    }

    public final static class Builder extends EventBuilder {
        public static Builder create() {
            return new Builder();
        }

        @Override
        public FlingToDeleteReport build() {
            return new FlingToDeleteReport(timestamp);
        }
    }
}
