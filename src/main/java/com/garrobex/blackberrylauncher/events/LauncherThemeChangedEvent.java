/*
 * Records a change of launcher theme by name. post stamps the current time and submits through a
 * private Builder, so post is the only way to create the event. build returns null and logs a
 * warning when the theme is null.
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;

import com.garrobex.common.Logger;
import com.garrobex.common.events.Event;

public class LauncherThemeChangedEvent extends Event {

    public final String theme;

    private LauncherThemeChangedEvent(final Long timestamp,
                                      final String theme) {
        super("launcher_theme_changed", timestamp);
        this.theme = theme;
    }

    public static void post(final String theme) {
        Builder.create()
                .setTimestamp(System.currentTimeMillis())
                .setTheme(theme)
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle result = new Bundle();

        //
        // Take records of the activity.
        //
        result.putString("theme", theme);

        return result;
    }

    /**
     * Private, so code outside this class can only go through post.
     */
    private static final class Builder extends Event.EventBuilder {

        private String  theme;

        public static LauncherThemeChangedEvent.Builder create() {
            return new LauncherThemeChangedEvent.Builder();
        }

        public LauncherThemeChangedEvent.Builder setTimestamp(final Long timestamp) {
            this.timestamp = timestamp;

            return this;
        }

        public LauncherThemeChangedEvent.Builder setTheme(final String theme) {
            this.theme = theme;

            return this;
        }

        /**
         * Returns null when no theme was set.
         */
        public LauncherThemeChangedEvent build() {
            if (theme == null) {
                Logger.warnMessage("No theme defined for event.");
                return null;
            }

            return new LauncherThemeChangedEvent(timestamp, theme);
        }

        public Event createEvent() {
            return build();
        }
    }
}
