package com.garrobex.common.events;

import android.os.Bundle;
import android.util.Log;

import com.garrobex.common.LauncherApplication;

public abstract class Event {
    private final static String LOG_TAG = "p";

    public final String type;
    public final Long timestamp;

    protected abstract Bundle toBundle();

    protected Event(String type, Long timestamp) {
        // A null type becomes "unknown", so the payload always carries one.
        this.type = type != null ? type : "unknown";
        this.timestamp = timestamp;
    }

    public final Bundle toPayload() {
        Bundle payload = this.toBundle();

        // Check if subclass has prepared a valid payload
        if (payload == null) {
            Log.e(LOG_TAG, "Subclass could not prepare payload");
            return null;
        }

        // Drops any entry the subclass put under a null key.
        payload.remove(null);

        // Automatically send type parameter that all subclasses must offer
        payload.putString("type", this.type);

        // Automatically send timestamp parameter that all subclasses must offer but that may be null
        if (null != this.timestamp) {
            payload.putLong("timestamp", this.timestamp);
        }

        return payload;
    }

    public abstract static class EventBuilder<E extends Event> {
        protected Long timestamp = null;

        protected EventBuilder() {
        }

        /**
         * Posts the built event and returns true. When build yields null it posts nothing and
         * returns false.
         */
        public final boolean submit() {
            E event = build();
            if (event != null) {
                LauncherApplication.getEventBus().post(event);
                return true;
            }

            return false;
        }

        public abstract E build();
    }
}
