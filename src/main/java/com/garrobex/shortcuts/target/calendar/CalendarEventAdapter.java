/*
 * Shows the current local day's calendar event instances in a list. loadEvents starts a background
 * task that queries the calendar provider's per-day instances view for visible calendars, ordered
 * by start time. The task turns each cursor row into a CalendarEvent and then swaps the adapter's
 * contents on the main thread. getView binds each event to a recycled or newly inflated row,
 * hiding empty text fields and picking the time text from the all-day and multi-day flags.
 */
package com.garrobex.shortcuts.target.calendar;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarEventAdapter extends ArrayAdapter<CalendarEvent> {

    private static final String[] PROJECTION = new String[]{
            CalendarContract.Instances._ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END};
    /**
     * Bound to the VISIBLE=? selection, so rows from calendars marked as not visible are left out
     * of the results.
     */
    private static final String[] VISIBLE_ARGS = new String[]{"1"};

    public CalendarEventAdapter(final Activity activity) {
        super(activity, R.layout.list_item_calendar_event);
    }

    /**
     * Queries off the main thread. Each call replaces the items already held with its results.
     */
    public void loadEvents() {
        new LoadEventsTask().execute();
    }

    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent) {
        View eventView = convertView;
        if (eventView == null) {
            final LayoutInflater inflater =
                    ((Activity) getContext()).getLayoutInflater();
            eventView =
                    inflater.inflate(R.layout.list_item_calendar_event, parent, false);
        }

        final CalendarEvent event = getItem(position);
        ((TextView) eventView.findViewById(R.id.calendar_event_title))
                .setText(event.title);

        // The visible branch must set VISIBLE explicitly because a recycled row may have been
        // hidden by an earlier event with no description.
        if (event.description == null || event.description.length() == 0) {
            eventView.findViewById(R.id.calendar_event_description)
                    .setVisibility(View.GONE);
        } else {
            eventView.findViewById(R.id.calendar_event_description)
                    .setVisibility(View.VISIBLE);
            ((TextView) eventView.findViewById(R.id.calendar_event_description))
                    .setText(event.description);
        }

        // Same hide-or-show handling as the description, for the same recycling reason.
        if (event.location == null || event.location.length() == 0) {
            eventView.findViewById(R.id.calendar_event_location)
                    .setVisibility(View.GONE);
        } else {
            eventView.findViewById(R.id.calendar_event_location)
                    .setVisibility(View.VISIBLE);
            ((TextView) eventView.findViewById(R.id.calendar_event_location))
                    .setText(event.location);
        }

        // All-day instances get the fixed label when spansDays is set and otherwise a date range
        // formatted in UTC, where the provider stores all-day times. Timed events are formatted in
        // the device zone with the time shown.
        if (event.allDay) {
            if (event.spansDays) {
                ((TextView) eventView.findViewById(R.id.calendar_event_time)).setText(
                        getContext().getString(R.string.calendar_all_day_event));
            } else {
                ((TextView) eventView.findViewById(R.id.calendar_event_time))
                        .setText(DateUtils.formatDateRange(
                                getContext(),
                                event.begin,
                                event.end,
                                DateUtils.FORMAT_UTC));
            }
        } else {
            ((TextView) eventView.findViewById(R.id.calendar_event_time))
                    .setText(DateUtils.formatDateRange(
                            getContext(),
                            event.begin,
                            event.end,
                            DateUtils.FORMAT_SHOW_TIME));
        }

        return eventView;
    }

    private class LoadEventsTask
            extends AsyncTask<Void, Void, List<CalendarEvent>> {
        @Override
        protected List<CalendarEvent> doInBackground(final Void... voids) {
            // The day number is taken with the local offset, so "today" is the current local day.
            final long now = System.currentTimeMillis();
            // The zone offset is in milliseconds and getJulianDay takes seconds. For example,
            // UTC+2 gives 7200000 / 1000 = 7200.
            final int todayJulianDay =
                    Time.getJulianDay(now, TimeZone.getDefault().getOffset(now) / 1000);
            final List<CalendarEvent> events = new ArrayList<CalendarEvent>();

            // Passing the same day as both the start and end path segments limits the query to
            // instances that touch that one day.
            final Uri queryUri = CalendarContract.Instances.CONTENT_BY_DAY_URI
                    .buildUpon()
                    .appendPath(String.valueOf(todayJulianDay))
                    .appendPath(String.valueOf(todayJulianDay))
                    .build();
            // Runs on the background thread. A null cursor leaves the list empty, and
            // onPostExecute then simply clears the adapter.
            final Cursor eventCursor = getContext().getContentResolver().query(
                    queryUri,
                    PROJECTION,
                    CalendarContract.Instances.VISIBLE + "=?",
                    VISIBLE_ARGS,
                    CalendarContract.Instances.BEGIN + " ASC");
            if (eventCursor != null) {
                // moveToFirst returns false for an empty result, which skips the loop. Column
                // indices are looked up once here rather than for every row.
                if (eventCursor.moveToFirst()) {
                    final int idColumn = eventCursor.getColumnIndex(
                            CalendarContract.Instances.EVENT_ID);
                    final int nameColumn =
                            eventCursor.getColumnIndex(CalendarContract.Instances.TITLE);
                    final int descriptionColumn =
                            eventCursor.getColumnIndex(
                                    CalendarContract.Instances.DESCRIPTION);
                    final int locationColumn =
                            eventCursor.getColumnIndex(
                                    CalendarContract.Instances.EVENT_LOCATION);
                    final int beginColumn =
                            eventCursor.getColumnIndex(CalendarContract.Instances.BEGIN);
                    final int endColumn =
                            eventCursor.getColumnIndex(CalendarContract.Instances.END);
                    final int allDayColumn =
                            eventCursor.getColumnIndex(CalendarContract.Instances.ALL_DAY);

                    // Iterates by count and advances with moveToNext at the end of each pass, so
                    // rows are added in ascending begin order.
                    for (int i = 0; i < eventCursor.getCount(); i++) {
                        final int id = eventCursor.getInt(idColumn);
                        final String name = eventCursor.getString(nameColumn);
                        final String description = eventCursor.getString(descriptionColumn);
                        final String location = eventCursor.getString(locationColumn);
                        final long begin = eventCursor.getLong(beginColumn);
                        final long end = eventCursor.getLong(endColumn);
                        // The provider stores ALL_DAY as an integer, and only 1 counts as true.
                        final boolean isAllDay = eventCursor.getInt(allDayColumn) == 1;

                        // An offset of 0 gives UTC day numbers. spansDays is true when begin and
                        // end fall on different UTC days.
                        final int beginJulianDay = Time.getJulianDay(begin, 0);
                        final int endJulianDay = Time.getJulianDay(end, 0);

                        events.add(new CalendarEvent(
                                id,
                                name,
                                description,
                                location,
                                begin,
                                end,
                                isAllDay,
                                beginJulianDay != endJulianDay));
                        eventCursor.moveToNext();
                    }
                }

                // The cursor is closed only when it is non-null, whether or not it contained any
                // rows.
                eventCursor.close();
            }

            return events;
        }

        @Override
        protected void onPostExecute(final List<CalendarEvent> results) {
            super.onPostExecute(results);
            // Notification is off during clear so that clearing and refilling produce a single
            // refresh. It is turned back on before addAll so that addAll itself notifies the list.
            setNotifyOnChange(false);
            clear();
            setNotifyOnChange(true);
            addAll(results);
        }
    }
}
