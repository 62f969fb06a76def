package com.garrobex.shortcuts.analytics;

import android.os.Bundle;
import android.util.Log;

import com.garrobex.common.events.Event;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.keyboard.KeyModifier;

/**
 * Analytics event named database_operation, recording inserts and deletes of shortcuts. Instances
 * come only from Builder.
 */
public final class DatabaseOperationEvent extends Event {
    private static final String LOG_TAG = "c";

    public final DatabaseOperation operation;
    public final ShortcutType shortcutType;
    public final KeyModifier modifier;
    public final Character key;
    public final Boolean seed;

    private DatabaseOperationEvent(Long timestamp, DatabaseOperation operation, ShortcutType shortcutType, Character key, KeyModifier modifier, Boolean seed) {
        super("database_operation", timestamp);
        this.operation = operation;
        this.shortcutType = shortcutType;
        this.key = key;
        this.modifier = modifier;
        this.seed = seed;
    }

    @Override
    protected Bundle toBundle() {
        Bundle params = new Bundle();

        // Operation and shortcut type are never null here because buildEvent returns null instead
        // of constructing without them.
        params.putString("operation_type", operation.name());
        params.putString("shortcut_type", shortcutType.name());

        // Optional attributes are omitted from the bundle when null rather than sent with a
        // placeholder.
        if (key != null) {
            params.putChar("key", key);
        }

        if (modifier != null) {
            params.putString("modifier", modifier.name());
        }

        // A null seed means unspecified and is omitted, which is distinct from an explicit false.
        if (seed != null) {
            params.putBoolean("seed", seed);
        }

        return params;
    }

    /**
     * Gets instances of DatabaseOperationEvent.
     */
    public static final class Builder extends EventBuilder {
        private DatabaseOperation operation = null;
        /**
         * These fields have no initializer but still default to null, the same as operation and
         * seed.
         */
        private ShortcutType shortcutType;
        private KeyModifier modifier;
        private Character key;
        private Boolean seed = null;

        private Builder() {
            super();
        }

        public static Builder create() {
            return new Builder();
        }

        /**
         * Sets the type of shortcut the operation applies to.
         *
         * @param shortcutType The type of shortcut the operation applies to.
         */
        public Builder setShortcutType(ShortcutType shortcutType) {
            this.shortcutType = shortcutType;
            return this;
        }

        /**
         * Sets the operation performed on the database.
         *
         * @param operation The operation performed on the database.
         */
        public Builder setOperation(DatabaseOperation operation) {
            this.operation = operation;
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
         * Sets whether this operation was made when seeding the database or not.
         *
         * @param seed True if inserting an item during database seeding, otherwise false.
         */
        public Builder setSeed(Boolean seed) {
            this.seed = seed;
            return this;
        }

        /**
         * Sets the character key shortcut that was pressed that forms part of the combination.
         */
        public Builder setKey(Character key) {
            this.key = key;
            return this;
        }

        @Override
        public Event build() {
            // Returns null when the operation or shortcut type is missing, so callers must check
            // the result.
            return buildEvent();
        }

        public DatabaseOperationEvent buildEvent() {
            // Both operation and shortcut type are required. Key, modifier, seed and timestamp may
            // be null.
            if (operation == null || shortcutType == null) {
                Log.e(LOG_TAG, "Missing mandatory attributes");
                return null;
            }

            return new DatabaseOperationEvent(timestamp, operation, shortcutType, key, modifier, seed);
        }
    }

}
