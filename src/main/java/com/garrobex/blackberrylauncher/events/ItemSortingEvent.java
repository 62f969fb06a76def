/*
 * Records an item sorting choice as a named event. send fills a builder with the sort method and
 * submits it, the builder creates the event through the private constructor, and toBundle exposes
 * the method under the key sort_method.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;

import com.garrobex.common.events.Event;

public class ItemSortingEvent extends Event {

    public final int sortMethod;


    private ItemSortingEvent(Long timestamp, int sortMethod) {
        super("item_sorting", timestamp);
        this.sortMethod = sortMethod;
    }

    public static void send(int sortMethod) {
        // No timestamp is set here, so the event carries whatever the base builder holds in its
        // timestamp field.
        Builder.create()
                .setSortMethod(sortMethod)
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("sort_method", this.sortMethod);
        return bundle;
    }

    public static final class Builder extends Event.EventBuilder {
        private int sortMethod;

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public ItemSortingEvent buildEvent() {
            return new ItemSortingEvent(timestamp, sortMethod);
        }

        @Override
        public Event build() {
            return buildEvent();
        }

        public Builder setSortMethod(int sortMethod) {
            this.sortMethod = sortMethod;
            return this;
        }
    }
}
