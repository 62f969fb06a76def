/*
 * Totals how long a component was in use across several start/stop spans and reports the sum along
 * with a since value. The builder keeps state between calls. Each
 * setStartTimestamp/setStopTimestamp pair followed by accumulate adds one span to duration.
 * buildEvent copies the running total into a new event, and reset zeroes it for the next period.
 */
package com.garrobex.common.events;

import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;

public final class CumulativeActivityUseEvent extends Event {
    private static final String LOG_TAG = "g";

    public final ComponentName component;
    public final Long duration;
    public final Long since;

    private CumulativeActivityUseEvent(
            final Long timestamp,
            final ComponentName component,
            final Long duration,
            final Long since) {
        super("cumulative_activity_use", timestamp);

        this.component = component;
        this.duration = duration;
        this.since = since;
    }

    @Override
    protected Bundle toBundle() {
        Bundle result = new Bundle();
        result.putString("activity", this.component.flattenToString());
        result.putLong("duration", this.duration);
        result.putLong("since", this.since);

        return result;
    }

    public static final class CumulativeActivityUseEventBuilder extends EventBuilder {
        private ComponentName component;
        private Long startTimestamp = null;
        private Long stopTimestamp = null;
        /**
         * duration starts at zero and stays non-null, because only accumulate and reset change it,
         * which keeps the putLong unboxing in toBundle from failing.
         */
        private Long duration = 0L;
        private Long since = 0L;

        private CumulativeActivityUseEventBuilder() {}

        public static CumulativeActivityUseEventBuilder builder() {
            return new CumulativeActivityUseEventBuilder();
        }

        public CumulativeActivityUseEventBuilder setComponent(final ComponentName component) {
            this.component = component;
            return this;
        }

        public CumulativeActivityUseEventBuilder setTimestamp(final Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public CumulativeActivityUseEventBuilder setStartTimestamp(final Long startTimestamp) {
            this.startTimestamp = startTimestamp;
            return this;
        }

        /**
         * Adds stop minus start only when both are set; for start 1000 and stop 4000, duration
         * grows by 3000. Neither timestamp is cleared afterwards, so a second call without new
         * values adds the same 3000 again.
         */
        public void accumulate() {
            if (this.startTimestamp != null && this.stopTimestamp != null) {
                this.duration += (this.stopTimestamp - this.startTimestamp);
            }
        }

        public CumulativeActivityUseEventBuilder setStopTimestamp(final Long stopTimestamp) {
            this.stopTimestamp = stopTimestamp;
            return this;
        }

        @Override
        public Event build() {
            return buildEvent();
        }

        public CumulativeActivityUseEventBuilder setSince(final Long since) {
            this.since = since;
            return this;
        }

        /**
         * Clears only the running total; component, since, timestamp and the last start and stop
         * values are kept for the next period.
         */
        public void reset() {
            this.duration = 0L;
        }

        /**
         * duration is not checked because it cannot be null, and since defaults to 0, so it fails
         * this check only after an explicit setSince(null).
         */
        public CumulativeActivityUseEvent buildEvent() {
            if (this.timestamp == null
                    || this.component == null
                    || this.since == null) {
                Log.e(LOG_TAG, "Missing mandatory attributes");
                return null;
            }

            return new CumulativeActivityUseEvent(
                    this.timestamp,
                    this.component,
                    this.duration,
                    this.since);
        }
    }
}
