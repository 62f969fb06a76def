/*
 * Records which kind of picker suggestion was chosen as an analytics event named
 * "selected_suggestion". Callers get a Builder from create(), set the suggestion, then call
 * build() or buildEvent(); the timestamp comes from the inherited EventBuilder state.
 */
package com.garrobex.shortcuts.analytics;

import android.os.Bundle;
import android.util.Log;

import com.garrobex.common.events.Event;
import com.garrobex.shortcuts.picker.items.PickerItemType;

public final class SuggestionSelectedEvent extends Event {
    private static final String LOG_TAG = "d";

    public final PickerItemType suggestion;

    private SuggestionSelectedEvent(Long timestamp, PickerItemType suggestion) {
        super("selected_suggestion", timestamp);
        this.suggestion = suggestion;
    }

    @Override
    protected Bundle toBundle() {
        Bundle params = new Bundle();
        // The bundle holds a single "suggestion_type" string taken from the enum constant's
        // name(), so renaming a PickerItemType constant changes the value that gets logged.
        params.putString("suggestion_type", suggestion.name());
        return params;
    }

    /**
     * Gets instances of SuggestionSelectedEvent.
     */
    public static final class Builder extends EventBuilder {
        private PickerItemType suggestion = null;

        private Builder() {
            super();
        }

        public static Builder create() {
            return new Builder();
        }

        /**
         * Sets the suggestion that was selected.
         *
         * @param suggestion The type of suggestion that was selected.
         */
        public Builder setSuggestion(PickerItemType suggestion) {
            this.suggestion = suggestion;
            return this;
        }

        @Override
        public Event build() {
            return buildEvent();
        }

        /**
         * The suggestion is the only mandatory attribute; if it was never set, an error is logged
         * and null is returned instead of an event, so callers of build() and buildEvent() must
         * handle a null result.
         */
        public SuggestionSelectedEvent buildEvent() {
            if (suggestion == null) {
                Log.e(LOG_TAG, "Missing mandatory attributes");
                return null;
            }

            return new SuggestionSelectedEvent(timestamp, suggestion);
        }
    }

}
