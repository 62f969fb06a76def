/*
 * Reports a panel move as a named event carrying the source and target positions. send fills a
 * builder with the current time and both values, the builder calls the private constructor, and
 * toBundle writes them under from and to.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;

import com.garrobex.common.events.Event;

public class PanelMovedEvent extends Event {

    public final int from;
    public final int to;


    private PanelMovedEvent(Long timestamp, int from, int to) {
        super("panel_moved", timestamp);
        this.from = from;
        this.to = to;
    }

    /**
     * Example: send(1, 3) yields a bundle with from set to 1 and to set to 3.
     */
    public static void send(int from, int to) {
        Builder.create()
                .setTimestamp(System.currentTimeMillis())
                .setFrom(from)
                .setTo(to)
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("from", this.from);
        bundle.putInt("to", this.to);
        return bundle;
    }

    public static final class Builder extends Event.EventBuilder {
        /**
         * Unset fields keep the int default of 0, so a builder used without setFrom or setTo
         * reports position 0.
         */
        private int from;
        private int to;

        public static Builder create() {
            return new Builder();
        }

        public PanelMovedEvent buildEvent() {
            return new PanelMovedEvent(timestamp, from, to);
        }

        @Override
        public Event build() {
            return buildEvent();
        }

        public Builder setFrom(int from) {
            this.from = from;
            return this;
        }

        public Builder setTo(int to) {
            this.to = to;
            return this;
        }

        public Builder setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }
    }
}
