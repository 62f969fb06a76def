/*
 * Builds and submits a "home_screen_selected" analytics event that holds the index of the chosen
 * home panel. send() passes the index through the Builder, and toBundle() writes it as
 * "home_panel_index".
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;

import com.garrobex.common.events.Event;

public class HomeScreenSelectedReport extends Event {
    private int panelIndex;

    private HomeScreenSelectedReport(Long timestamp, int panelIndex) {
        super("home_screen_selected", timestamp);
        this.panelIndex = panelIndex;
    }

    /**
     * Sets no time, so the builder's default timestamp is kept.
     */
    public static void send(int panelIndex) {
        Builder
                .create()
                .setPanelIndex(panelIndex)
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle eventBundle = new Bundle();

        // The index is written as given; its range is not checked.
        eventBundle.putInt("home_panel_index", panelIndex);

        return eventBundle;
    }

    public final static class Builder extends EventBuilder {
        /**
         * A primitive int, so a builder that never calls setPanelIndex reports panel 0 rather than
         * failing.
         */
        private int panelIndex;

        public static Builder create() {
            return new Builder();
        }

        public Builder setPanelIndex(int panelIndex) {
            this.panelIndex = panelIndex;
            return this;
        }

        @Override
        public HomeScreenSelectedReport build() {
            return new HomeScreenSelectedReport(timestamp, panelIndex);
        }
    }
}
