package com.garrobex.shortcuts.analytics;

import android.os.Bundle;
import android.util.Log;

import com.garrobex.common.events.Event;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.keyboard.KeyModifier;

/**
 * Analytics event named keyboard_shortcut_activated. Instances come only from Builder, which
 * requires a shortcut type.
 */
public final class ShortcutActivatedEvent extends Event {
    private static final String LOG_TAG = "b";

    public final ShortcutType shortcutType;
    public final KeyModifier modifier;
    public final Character key;

    /**
     * @param shortcutType The type of shortcut that was activated. Cannot be null.
     * @param key The character key shortcut that was pressed that forms part of the combination.
     * @param modifier The modifier key shortcut that was pressed that forms part of the combination.
     */
    private ShortcutActivatedEvent(Long timestamp, ShortcutType shortcutType, Character key, KeyModifier modifier) {
        super("keyboard_shortcut_activated", timestamp);
        this.shortcutType = shortcutType;
        this.key = key;
        this.modifier = modifier;
    }

    @Override
    protected Bundle toBundle() {
        Bundle params = new Bundle();

        // shortcutType is never null here because buildEvent refuses to construct the event
        // without it.
        params.putString("shortcut_type", shortcutType.name());

        // Key and modifier are optional. When absent, they are left out of the bundle instead of
        // being sent as null.
        if (key != null) {
            params.putChar("key", key);
        }

        if (modifier != null) {
            // The enum constant name is sent, so renaming a KeyModifier constant changes the
            // reported value.
            params.putString("modifier", modifier.name());
        }

        return params;
    }

    /**
     * Gets instances of ShortcutActivatedEvent.
     */
    public static final class Builder extends EventBuilder {
        private ShortcutType shortcutType = null;
        private Character key = null;
        private KeyModifier modifier = null;

        private Builder() {
            super();
        }

        public static Builder create() {
            return new Builder();
        }

        /**
         * Sets the type of shortcut that was activated.
         *
         * @param shortcutType The type of shortcut that was activated.
         */
        public Builder setShortcutType(ShortcutType shortcutType) {
            this.shortcutType = shortcutType;
            return this;
        }

        /**
         * Sets modifier key shortcut that was pressed that forms part of the combination.
         */
        public Builder setModifier(KeyModifier modifier) {
            this.modifier = modifier;
            return this;
        }

        /**
         * Sets the character key shortcut that was pressed that forms part of the combination.
         */
        public Builder setKey(Character key) {
            this.key = key;
            return this;
        }

        /**
         * Set the timestamp associated with the shortcut event.
         *
         * @param timestamp The timestamp associated with the shortcut event.
         */
        public Builder setTimestamp(Long timestamp) {
            // Stored in the inherited field and handed to the Event constructor as given,
            // including null.
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public Event build() {
            // Returns null when the shortcut type is missing, so callers must check the result.
            return buildEvent();
        }

        public ShortcutActivatedEvent buildEvent() {
            // Only shortcutType is mandatory. Key, modifier and timestamp may remain null.
            if (shortcutType == null) {
                Log.e(LOG_TAG, "Missing mandatory attribute");
                return null;
            }

            return new ShortcutActivatedEvent(timestamp, shortcutType, key, modifier);
        }
    }

}
