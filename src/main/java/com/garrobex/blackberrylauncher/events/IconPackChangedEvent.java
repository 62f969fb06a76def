/*
 * Records a switch from one icon pack to another, given both package names. post stamps the
 * current time, builds through Builder and submits. build refuses to make an event unless both
 * names are present.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;

import com.garrobex.common.Logger;
import com.garrobex.common.events.Event;

public class IconPackChangedEvent extends Event {

    /**
     * Package of the previous icon pack; build guarantees it is not null.
     */
    public final String fromPackage;
    public final String toPackage;

    private IconPackChangedEvent(final Long timestamp,
                                 final String fromPackage,
                                 final String toPackage) {
        super("icon_pack_changed", timestamp);
        this.fromPackage = fromPackage;
        this.toPackage = toPackage;
    }

    /**
     * The timestamp is taken at the moment post is called.
     */
    public static void post(final String fromPackage, final String toPackage) {
        Builder.create()
               .setTimestamp(System.currentTimeMillis())
               .setFromPackage(fromPackage)
               .setToPackage(toPackage)
               .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle result = new Bundle();

        //
        // Take records of the activity.
        //
        result.putString("from", fromPackage);
        result.putString("to", toPackage);

        return result;
    }

    /**
     * It has no declared constructor, so the implicit public one lets code outside the class
     * create builders too.
     */
    public final static class Builder extends Event.EventBuilder {

        private String fromPackage = null;
        private String toPackage   = null;

        public static Builder create() {
            return new Builder();
        }

        public Builder setTimestamp(final Long timestamp) {
            this.timestamp = timestamp;

            return this;
        }

        public Builder setFromPackage(final String fromPackage) {
            this.fromPackage = fromPackage;

            return this;
        }

        public Builder setToPackage(final String toPackage) {
            this.toPackage = toPackage;

            return this;
        }

        public IconPackChangedEvent build() {
            // For example, a fromPackage of null with any toPackage gives null, and a warning is
            // logged.
            if (fromPackage == null || toPackage == null) {
                Logger.warnMessage("No package name specified for old or new icon pack.");
                return null;
            }

            return new IconPackChangedEvent(timestamp, fromPackage, toPackage);
        }

        /**
         * Passes build's result to the base builder unchanged, even when it is null.
         */
        public Event createEvent() {
            return build();
        }
    }
}
