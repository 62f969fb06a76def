/*
 * Builds and submits an analytics event named "do_not_ask" that carries one lowercased text value.
 * send() fills a Builder, build() creates the event, and toBundle() writes the value under the key
 * "about".
 */
package com.garrobex.blackberrylauncher.events;

import android.os.Bundle;

import com.garrobex.common.events.Event;

public class AboutReport extends Event {

    public final String about;

    private AboutReport(String action, Long timestamp, String about) {
        super(action, timestamp);

        this.about = about;
    }

    /**
     * Stamps the current wall-clock time and lowercases the text before building, so about must
     * not be null or toLowerCase throws.
     */
    public static void send(String about) {
        AboutReport.Builder
                .create()
                .setTime(System.currentTimeMillis())
                .setAbout(about.toLowerCase())
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle eventBundle = new Bundle();

        eventBundle.putString("about", about);

        return eventBundle;
    }

    public final static class Builder extends EventBuilder {
        private String about;

        public static Builder create() {
            return new Builder();
        }

        public Builder setTime(Long time) {
            this.timestamp = time;
            return this;
        }

        public Builder setAbout(String about) {
            this.about = about;
            return this;
        }

        @Override
        public AboutReport build() {
            // The action name is fixed and does not depend on the about text.
            return new AboutReport("do_not_ask", timestamp, about);
        }
    }
}
