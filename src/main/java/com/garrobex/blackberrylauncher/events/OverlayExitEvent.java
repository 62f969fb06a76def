/*
 * Reports how an overlay was left as a named event. send stamps the current time and the exit
 * method on a builder, the builder checks the method before creating the event, and toBundle
 * stores it under exit_method.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;

import com.garrobex.common.Logger;
import com.garrobex.common.events.Event;

public class OverlayExitEvent extends Event {

    public static final class Builder extends Event.EventBuilder {
        private String exitMethod;

        public static Builder create() {
            return new Builder();
        }

        public OverlayExitEvent buildEvent() {
            // Only the two known exit methods pass; any other value logs a warning and build
            // returns null instead of an event. Example: "ok_button" builds an event, "back"
            // returns null.
            if (!this.exitMethod.equals("ok_button") && !this.exitMethod.equals("go_to_settings_button")) {
                Logger.warnMessage("Unknown method for exiting tutorial. Aborting event reporting.");
                return null;
            }
            return new OverlayExitEvent("overlay_exit", this.timestamp, this.exitMethod);
        }

        @Override
        public Event build() {
            return buildEvent();
        }

        public Builder setExitMethod(String str) {
            this.exitMethod = str;
            return this;
        }

        public Builder setTimestamp(Long l) {
            this.timestamp = l;
            return this;
        }
    }

    /**
     * When created through the builder this holds one of the two accepted exit methods.
     */
    public final String exitMethod;

    private OverlayExitEvent(String name, Long timestamp, String exitMethod) {
        super(name, timestamp);
        this.exitMethod = exitMethod;
    }

    public static void send(String exitMethod) {
        Builder.create()
                .setTimestamp(System.currentTimeMillis())
                .setExitMethod(exitMethod)
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("exit_method", this.exitMethod);
        return bundle;
    }
}
