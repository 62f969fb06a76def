/*
 * Records that an app was hidden or shown again, carrying the app string and a boolean flag in its
 * bundle. send stamps the current time and submits in one step. The builder requires only the app,
 * and because hidden is a primitive it is false when never set.
 */
package com.garrobex.common.events;

import android.os.Bundle;

import com.garrobex.common.Logger;

public class AppHiddenEvent extends Event {
    public String app;
    public boolean hidden;

    private AppHiddenEvent(Long timestamp, String app, boolean hidden) {
        super("app_hide", timestamp);
        this.app = app;
        this.hidden = hidden;
    }

    public static void send(String app, boolean hidden) {
        AppHiddenEventBuilder.builder()
                .setTimestamp(System.currentTimeMillis())
                .setApp(app)
                .setHidden(hidden)
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle result = new Bundle();

        result.putString("app", this.app);
        result.putBoolean("hidden", this.hidden);

        return result;
    }

    public static final class AppHiddenEventBuilder extends Event.EventBuilder {
        public String app;
        public boolean hidden;

        /**
         * The builder also has the implicit public constructor, so it can be created without this
         * factory.
         */
        public static AppHiddenEventBuilder builder() { return new AppHiddenEventBuilder();  }

        public AppHiddenEventBuilder setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public AppHiddenEventBuilder setApp(String app) {
            this.app = app;
            return this;
        }

        public AppHiddenEventBuilder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        /**
         * The timestamp is not checked, so a builder used without setTimestamp yields an event
         * whose payload omits the timestamp key.
         */
        public AppHiddenEvent buildEvent() {
            if (app == null) {
                Logger.warnMessage("Missing app setting for AppHiddenEvent.");
                return null;
            }
            return new AppHiddenEvent(timestamp, app, hidden);
        }

        @Override
        public Event build() {
            return buildEvent();
        }
    }

}
