/*
 * Reports that notifications were expanded as a named event with no extra data. send stamps the
 * current time through the builder and submits it, and toBundle returns an empty bundle.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;

import com.garrobex.common.events.Event;

public class NotificationsExpandEvent extends Event {

    /**
     * The builder is protected, so code outside the package and its subclasses reaches this event
     * only through send.
     */
    protected static final class Builder extends Event.EventBuilder {
        public static Builder create() {
            return new Builder();
        }

        public NotificationsExpandEvent buildEvent() {
            return new NotificationsExpandEvent(this.timestamp);
        }

        @Override
        public Event build() {
            return buildEvent();
        }

        public Builder setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }
    }

    private NotificationsExpandEvent(Long timestamp) {
        super("notifications_expand", timestamp);
    }

    public static void send() {
        Builder.create()
                .setTimestamp(System.currentTimeMillis())
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        return new Bundle();
    }
}
