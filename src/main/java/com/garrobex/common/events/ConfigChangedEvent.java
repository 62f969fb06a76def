/*
 * Reports a configuration key and its new string value as an event. send fills in the current time
 * and submits. The builder refuses to build unless both key and value are non-null, and in that
 * case it logs a warning and returns null, so submit posts nothing.
 */
package com.garrobex.common.events;

import android.os.Bundle;

import com.garrobex.common.Logger;

public class ConfigChangedEvent extends Event {
    public String key;
    public String value;

    private ConfigChangedEvent(Long timestamp, String key, String value) {
        super("config_changed", timestamp);

        this.key = key;
        this.value = value;
    }

    public static void send(String key, String value) {
        // A null key or value is dropped without the caller knowing, because the boolean result of
        // submit is ignored here.
        ConfigChangedEventBuilder.builder().setTimestamp(System.currentTimeMillis()).setKey(key).setValue(value).submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle result = new Bundle();

        result.putString("key", this.key);
        result.putString("value", this.value);

        return result;
    }

    public static final class ConfigChangedEventBuilder extends Event.EventBuilder {
        private String key;
        private String value;

        public static ConfigChangedEventBuilder builder() { return new ConfigChangedEventBuilder(); }

        public ConfigChangedEventBuilder setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public ConfigChangedEventBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public ConfigChangedEventBuilder setValue(String value) {
            this.value = value;
            return this;
        }

        /**
         * The timestamp is optional: if it was never set, the event is built with null and
         * toPayload omits it, so only key and value decide whether the build succeeds.
         */
        public ConfigChangedEvent buildEvent() {
            if (key == null || value == null) {
                Logger.warnMessage("Missing key or value setting for ConfigChangeEvent.");
                return null;
            }
            return new ConfigChangedEvent(timestamp, key, value);
        }

        @Override
        public Event build() {
            return buildEvent();
        }
    }

}
