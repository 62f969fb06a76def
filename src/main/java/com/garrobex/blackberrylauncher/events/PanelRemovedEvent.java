/*
 * Reports a panel removal as a named event. send builds it with the current time and the removed
 * index, and toBundle stores the index under the key index.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;

import com.garrobex.common.events.Event;

public class PanelRemovedEvent extends Event {

    public final int index;


    private PanelRemovedEvent(Long timestamp, int index) {
        super("panel_removed", timestamp);
        this.index = index;
    }

    /**
     * No range check is made, so negative indices are sent as given.
     */
    public static void send(int index) {
        Builder.create()
                .setTimestamp(System.currentTimeMillis())
                .setIndex(index)
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("index", this.index);
        return bundle;
    }

    public static final class Builder extends Event.EventBuilder {
        /**
         * Defaults to 0 when setIndex is not called, which reads as a removal at index 0.
         */
        private int index;

        public static Builder create() {
            return new Builder();
        }

        public PanelRemovedEvent buildEvent() {
            return new PanelRemovedEvent(timestamp, index);
        }

        @Override
        public Event build() {
            return buildEvent();
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }
    }
}
