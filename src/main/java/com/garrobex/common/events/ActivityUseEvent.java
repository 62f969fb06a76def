/*
 * Represents a single resume or pause of a component as a posted event. The builder requires a
 * timestamp, a component and a use type. If any of them is missing it logs an error and returns
 * null, which makes submit return false without posting anything.
 */
package com.garrobex.common.events;

import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;

public final class ActivityUseEvent extends Event {
    private final static String LOG_TAG = "d";
    /**
     * Fixed ComponentName values under a virtual.component package, which callers can pass as the
     * component in place of a real activity.
     */
    public final static ComponentName ALL_APPS = new ComponentName("virtual.component", "all_apps");
    public final static ComponentName ICON_LAYOUT = new ComponentName("virtual.component", "icon_layout");

    public enum ActivityUseType { Resume, Pause }

    public final ComponentName component;
    public final ActivityUseType useType;

    private ActivityUseEvent(Long timestamp, ComponentName component, ActivityUseType useType) {
        super("activity_use", timestamp);
        this.component = component;
        this.useType = useType;
    }

    @Override
    protected Bundle toBundle() {
        Bundle result = new Bundle();
        // Dereferencing component cannot fail, because buildEvent never constructs an event with a
        // null component.
        result.putString("activity", this.component.flattenToString());
        result.putString("type", this.useType.toString());

        return result;
    }

    public static final class ActivityUseEventBuilder extends Event.EventBuilder {
        private ComponentName component = null;
        private ActivityUseType type = null;

        private ActivityUseEventBuilder() {}

        public static ActivityUseEventBuilder builder() {
            return new ActivityUseEventBuilder();
        }

        public ActivityUseEventBuilder setComponent(ComponentName component) {
            this.component = component;
            return this;
        }

        public ActivityUseEventBuilder setType(ActivityUseType type) {
            this.type = type;
            return this;
        }

        public ActivityUseEventBuilder setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Unlike ActivityLifecycleEvent, the timestamp is mandatory here, so every event built by
         * this builder reaches toPayload with a timestamp key.
         */
        public ActivityUseEvent buildEvent() {
            if (this.timestamp == null || this.component == null || this.type == null) {
                Log.e(LOG_TAG, "Missing mandatory attributes");
                return null;
            }
            return new ActivityUseEvent(this.timestamp, this.component, this.type);
        }

        @Override
        public Event build() { return buildEvent(); }
    }
}
