/*
 * Records that a user action happened, optionally with a source string and the component it was
 * performed on. The static post methods build the event through Builder and submit it. build
 * returns null when no action is set. toBundle flattens the fields into a Bundle, adding a key
 * only when its value is present.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.common.events.Event;

public class ActionPerformedEvent extends Event {
    /**
     * Tag for the error that build logs when the action is missing.
     */
    private final static String LOG_TAG = "a";

    public final String        action;     // Mandatory
    public final String        source;     // The action source, may be null
    public final ComponentName component;  // The component the action was performed on, may be null

    /**
     * Private, so instances come only from Builder.build.
     */
    private ActionPerformedEvent(final Long timestamp,
                                 final String action,
                                 final String source,
                                 final ComponentName component) {
        super("action_performed", timestamp);
        this.action = action;
        this.source = source;
        this.component = component;
    }

    /**
     * None of the post variants sets a timestamp, so the event gets whatever value the base
     * builder holds.
     */
    public static void post(final String action) {
        Builder.create()
               .setAction(action)
               .submit();
    }

    public static void post(final String action, final ComponentName component) {
        Builder.create()
               .setAction(action)
               .setComponent(component)
               .submit();
    }

    public static void post(final String action, final String source) {
        Builder.create()
               .setAction(action)
               .setSource(source)
               .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle result = new Bundle();

        //
        // Take records of the activity.
        //
        result.putString("action",    action);
        if (source != null) {
            result.putString("source", source);
        }
        if (component != null) {
            result.putString("component", component.getClassName());
            result.putString("package", component.getPackageName());
        }

        return result;
    }

    /**
     * Collects the fields; each setter returns the builder so calls can be chained.
     */
    public final static class Builder extends Event.EventBuilder {

        private String        action    = null;
        private String        source    = null;
        private ComponentName component = null;

        private Builder() {}

        public static Builder create() {
            return new Builder();
        }

        public Builder setComponent(final ComponentName component) {
            this.component = component;

            return this;
        }

        public Builder setAction(final String action) {
            this.action = action;

            return this;
        }

        public Builder setSource(final String source) {
            this.source = source;

            return this;
        }

        /**
         * Returns null rather than an event when the mandatory action was never set.
         */
        public ActionPerformedEvent build() {
            if (this.action == null) {
                Log.e(LOG_TAG, "Missing mandatory attribute");
                return null;
            }
            return new ActionPerformedEvent(timestamp, action, source, component);
        }

        /**
         * Passes build's result to the base builder unchanged, even when it is null.
         */
        public Event createEvent() {
            return build();
        }
    }
}
