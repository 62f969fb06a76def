/*
 * Describes one start-to-stop span of a component as an event whose bundle carries the flattened
 * component name and both timestamps. Instances are made only through the nested builder. The
 * builder checks that the component and both timestamps were set. Otherwise it logs an error and
 * returns null, so submit through Event.EventBuilder posts nothing and returns false.
 */
package com.garrobex.common.events;

import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;

public final class ActivityLifecycleEvent extends Event {
    private final static String LOG_TAG = "a";

    public final ComponentName component;
    public final Long startTimestamp;
    public final Long stopTimestamp;

    private ActivityLifecycleEvent(Long timestamp, ComponentName component, Long startTimestamp, Long stopTimestamp) {
        super("activity_lifecycle", timestamp);
        this.component = component;
        this.startTimestamp = startTimestamp;
        this.stopTimestamp = stopTimestamp;
    }

    @Override
    protected Bundle toBundle() {
        Bundle result = new Bundle();
        // flattenToString joins package and class with a slash, and component is never null here
        // because buildEvent refuses to construct an event without it.
        result.putString("activity", this.component.flattenToString());
        // putLong unboxes each Long, which cannot fail because buildEvent rejects null start and
        // stop timestamps.
        result.putLong("start_timestamp", this.startTimestamp);
        result.putLong("stop_timestamp", this.stopTimestamp);

        return result;
    }

    public static final class ActivityLifecycleEventBuilder extends Event.EventBuilder {
        private ComponentName component;
        private Long startTimestamp = null;
        private Long stopTimestamp = null;

        private ActivityLifecycleEventBuilder() {}

        public static ActivityLifecycleEventBuilder builder() {
            return new ActivityLifecycleEventBuilder();
        }

        public ActivityLifecycleEventBuilder setComponent(ComponentName component) {
            this.component = component;
            return this;
        }

        public ActivityLifecycleEventBuilder setStartTimestamp(Long startTimestamp) {
            this.startTimestamp = startTimestamp;
            return this;
        }

        public ActivityLifecycleEventBuilder setStopTimestamp(Long stopTimestamp) {
            this.stopTimestamp = stopTimestamp;
            return this;
        }

        /**
         * No setter in this builder sets the inherited timestamp, so it keeps the EventBuilder
         * default of null unless set elsewhere, and toPayload then leaves the timestamp key out.
         */
        public ActivityLifecycleEvent buildEvent() {
            if (this.component == null || this.startTimestamp == null || this.stopTimestamp == null) {
                Log.e(LOG_TAG, "Missing mandatory attributes");
                return null;
            }
            return new ActivityLifecycleEvent(this.timestamp, this.component, this.startTimestamp, this.stopTimestamp);
        }

        @Override
        public Event build() { return buildEvent(); }
    }
}
