package com.garrobex.shortcuts.target.calendar;

/**
 * One instance of a calendar event shown in today's agenda.
 */
public class CalendarEvent {
    public final int eventId;
    public final String title;
    public final String description;
    public final String location;
    public final long begin;
    public final long end;
    public final boolean allDay;
    /** True when the instance begins and ends on different UTC days. */
    public final boolean spansDays;

    public CalendarEvent(int eventId, String title, String description, String location, long begin,
                         long end, boolean allDay, boolean spansDays) {
        this.eventId = eventId;
        this.title = title;
        this.description = description;
        this.location = location;
        this.begin = begin;
        this.end = end;
        this.allDay = allDay;
        this.spansDays = spansDays;
    }
}
