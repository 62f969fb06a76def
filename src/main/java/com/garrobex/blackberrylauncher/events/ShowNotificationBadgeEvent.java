/*
 * Records whether notification badges are shown for a package. post stamps the current time and
 * builds through Builder. The channel name is reduced to a single flag saying whether it is the
 * uncategorized channel, and toBundle writes the package and both flags.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;
import android.util.Log;

import com.garrobex.common.events.Event;

public class ShowNotificationBadgeEvent extends Event {
    /**
     * Tag for the error that build logs when the package is missing.
     */
    private final static String LOG_TAG = "ap";

    public final String       packageName;
    public final boolean      isUncategorized;
    public final boolean      showBadge;

    private ShowNotificationBadgeEvent(final Long timestamp,
                                       final String packageName,
                                       final String channel,
                                       final boolean showBadge) {
        super("show_notification_badge", timestamp);
        this.packageName = packageName;
        // For example, "Uncategorized" gives true, while null or any other spelling gives false;
        // the comparison is case-sensitive.
        this.isUncategorized = (channel != null && (channel.equals("Uncategorized")));
        this.showBadge = showBadge;
    }

    public static void post(final String packageName, final String channel, final boolean showBadge) {
        Builder.create()
               .setTimestamp(System.currentTimeMillis())
               .setPackageName(packageName)
               .setChannel(channel)
               .setShowBadge(showBadge)
               .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle result = new Bundle();

        //
        // Take records of the activity.
        //
        result.putString("package", packageName);
        result.putBoolean("is_channel_uncategorized", isUncategorized);
        result.putBoolean("show_badge", showBadge);

        return result;
    }

    public final static class Builder extends Event.EventBuilder {

        private String packageName = null;
        private String channel = null;
        /**
         * Stays true unless setShowBadge is called.
         */
        private boolean showBadge = true;

        private Builder() {}

        public static Builder create() {
            return new Builder();
        }

        public Builder setTimestamp(final Long timestamp) {
            this.timestamp = timestamp;

            return this;
        }

        public Builder setPackageName(final String packageName) {
            this.packageName = packageName;

            return this;
        }

        public Builder setShowBadge(final boolean showBadge) {
            this.showBadge = showBadge;

            return this;
        }

        public Builder setChannel(final String channel) {
            this.channel = channel;

            return this;
        }

        public ShowNotificationBadgeEvent build() {
            // Only the package is required; a null channel just makes isUncategorized false.
            if (this.packageName == null) {
                Log.e(LOG_TAG, "Missing package attribute");
                return null;
            }
            return new ShowNotificationBadgeEvent(timestamp, packageName, channel, showBadge);
        }

        /**
         * Passes build's result to the base builder unchanged, even when it is null.
         */
        public Event createEvent() {
            return build();
        }
    }
}
