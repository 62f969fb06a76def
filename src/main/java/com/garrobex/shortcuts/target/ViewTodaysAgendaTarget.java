/*
 * Shows today's calendar events in a list under a toolbar titled with the current date, once
 * calendar permission is granted. Loading is deferred through the needsRefresh flag: the
 * permission grant, opening an event and creating one all set it, and onResume reloads the adapter
 * and clears it. A data-set observer switches between the list and the empty-text view after every
 * change. Tapping an event opens it in the calendar app, and the menu's add item starts a new
 * event at the next quarter hour.
 */
package com.garrobex.shortcuts.target;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.permissions.PermissionRequest;
import com.garrobex.common.permissions.PermissionRequestingActivity;
import com.garrobex.shortcuts.target.calendar.CalendarEvent;
import com.garrobex.shortcuts.target.calendar.CalendarEventAdapter;
import com.garrobex.shortcuts.util.ShortcutIntents;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ViewTodaysAgendaTarget extends PermissionRequestingActivity implements AdapterView.OnItemClickListener {
    /**
     * Built lazily by getPermissionRequest and then reused by every later instance.
     */
    private static PermissionRequest permissions;

    /**
     * Set whenever the event list may be stale and cleared by onResume after it reloads the
     * adapter.
     */
    private boolean needsRefresh = false;
    private ListView listView = null;
    private TextView emptyView =  null;

    @Override
    protected int getDarkThemeResId() {
        return R.style.AppTheme_Dark;
    }

    @Override
    protected void onPermissionsGranted() {
        // Only marks the list for loading; the query itself runs in onResume.
        needsRefresh = true;
    }

    @Override
    public PermissionRequest getPermissionRequest() {
        if (permissions == null) {
            permissions = new PermissionRequest.Builder()
                .setExplanation(R.string.permissions_feature_view_todays_agenda)
                .setTitle(R.string.permissions_explanation_view_todays_agenda)
                .addPermission(this, Manifest.permission.READ_CALENDAR, R.string.permissions_rationale_calendar_for_view_todays_agenda)
                .build();
        }
        return permissions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_todays_agenda);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_todays_agenda);
        String title = getString(R.string.calendar_view_todays_agenda,
                DateFormat.getDateFormat(getBaseContext()).format(new Date(System.currentTimeMillis())));
        ((TextView)findViewById(R.id.toolbar_todays_agenda_title)).setText(title);

        listView = (ListView) findViewById(android.R.id.list);
        // List and empty view both start hidden so neither shows before the first load has told
        // the observer how many events exist.
        listView.setVisibility(View.GONE);
        listView.setOnItemClickListener(this);

        emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setVisibility(View.GONE);

        setTaskDescription(new ActivityManager.TaskDescription(title));

        setActionBar(toolbar);

        CalendarEventAdapter adapter = new CalendarEventAdapter(this);
        // The observer is registered before the adapter is attached, so it sees the first load.
        adapter.registerDataSetObserver(new AgendaDataObserver());
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.todays_agenda_menu, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CalendarEvent event = (CalendarEvent) listView.getAdapter().getItem(position);
        // Appends the event id to the events content URI, so id 42 gives that URI followed by
        // "/42".
        Uri uri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, String.valueOf(event.eventId));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.begin);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.end);
        intent.setData(uri);
        // A handled event may have been edited or deleted, so the list reloads when this activity
        // resumes.
        if (ShortcutIntents.startActivitySafely(this, intent)) {
            needsRefresh = true;
        } else {
            Toast message = Toast.makeText(this, R.string.calendar_open_event_error, Toast.LENGTH_SHORT);
            message.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_todays_agenda_add_new) {
            // round up to the next fifteen minutes and use that as a default start time
            Calendar nextFifteen = Calendar.getInstance(TimeZone.getDefault(), LauncherUtils.getCurrentLocale(getResources()));
            // Minutes 0 to 14 become 15, 15 to 29 become 30 and 30 to 44 become 45, so an exact
            // quarter moves to the next one; for example 10:07 gives 10:15 and 10:30 gives 10:45.
            int minute = nextFifteen.get(Calendar.MINUTE);
            if (minute < 15) {
                minute = 15;
            } else if (minute < 30) {
                minute = 30;
            } else if (minute < 45) {
                minute = 45;
            } else {
                // Minutes 45 and up move to the top of the next hour, so 10:50 gives 11:00; add
                // carries into the next day, so 23:50 gives 00:00 tomorrow.
                minute = 0;
                nextFifteen.add(Calendar.HOUR_OF_DAY, 1);
            }
            nextFifteen.set(Calendar.MINUTE, minute);
            // Seconds and millis are cleared so the start time falls exactly on the quarter.
            nextFifteen.set(Calendar.SECOND, 0);
            nextFifteen.set(Calendar.MILLISECOND, 0);
            Intent intent = new Intent(Intent.ACTION_INSERT)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, nextFifteen.getTimeInMillis())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (ShortcutIntents.startActivitySafely(this, intent)) {
                // A new event may appear in today's list, so the list reloads when this activity
                // resumes.
                needsRefresh = true;
            } else {
                Toast message = Toast.makeText(this, R.string.calendar_create_event_error, Toast.LENGTH_SHORT);
                message.show();
            }
            return true;
        }
        // Other items are left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the reload so a single resume only triggers one load.
        if (needsRefresh) {
            needsRefresh = false;
            ((CalendarEventAdapter) listView.getAdapter()).loadEvents();
        }
    }

    /**
     * Shows the empty view when the adapter has no items and the list otherwise; both callbacks
     * run the same check.
     */
    private class AgendaDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            if (listView.getAdapter().getCount() == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            if (listView.getAdapter().getCount() == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
