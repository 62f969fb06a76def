/*
 * Builds and submits a "disabled_application" analytics event for one app component. send() fills
 * a Builder, build() refuses to produce an event without a component, and toBundle() writes the
 * flattened component name.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.common.events.Event;

public final class DisabledApplicationReport extends Event {
    private static final String LOG_TAG = "f";

    public final ComponentName componentName;

    private DisabledApplicationReport(Long timestamp, ComponentName component) {
        super("disabled_application", timestamp);
        componentName = component;
    }

    /**
     * Sets no time here, so the event uses whatever timestamp the builder holds by default.
     */
    public static void send(ComponentName component) {
        Builder
                .create()
                .setComponentName(component)
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle eventBundle = new Bundle();

        // flattenToString joins package and class into one string of the form "package/class".
        eventBundle.putString("component_name", componentName.flattenToString());

        return eventBundle;
    }

    public static final class Builder extends EventBuilder {
        private ComponentName componentName = null;

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setComponentName(ComponentName component) {
            componentName = component;
            return this;
        }

        @Override
        public DisabledApplicationReport build() {
            // The component is the only required field; without it build() logs an error and
            // returns null instead of an event.
            if (componentName == null) {
                Log.e(LOG_TAG, "Missing mandatory attribute");
                return null;
            }

            return new DisabledApplicationReport(timestamp, componentName);
        }
    }
}
