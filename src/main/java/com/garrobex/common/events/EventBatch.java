/*
 * Collects event builders and submits each one on flush; nulls are skipped and the list is not
 * cleared, so a second flush resubmits everything.
 */
package com.garrobex.common.events;

import java.util.ArrayList;
import java.util.List;

public class EventBatch {
    private final List<Event.EventBuilder> events = new ArrayList<>();

    public void flush() {
        for(Event.EventBuilder event : this.events) {
            event.submit();
        }
    }

    public void add(Event.EventBuilder event) {
        if (event != null) {
            this.events.add(event);
        }
    }
}
