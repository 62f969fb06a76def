/*
 * Checks small rules that other shortcut code relies on. It reads stored type names back into
 * ShortcutType and checks that each type creates its own default intent. It also covers the
 * one-hour retry of the onboarding alarm while the screen is off, and how CalendarEventAdapter
 * reloads and rebinds its rows. The nested Calendar provider answers every query with one current
 * event and is registered under the calendar authority for the agenda test. The tests share no
 * state: each builds its own context or activity.
 */
package com.garrobex.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.keyboard.receiver.AlarmReciever;
import com.garrobex.shortcuts.target.calendar.CalendarEventAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the shortcut jobs rest on: how stored kinds are read back, the default intents, the
 * onboarding alarm's retry, and the agenda's refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutRulesTest {

    @Test
    public void storedKindsReadBackAndUnknownOnesAreThirdParty() {
        // fromName maps a stored name to its constant; null and unknown names both fall back to
        // THIRD_PARTY instead of throwing.
        assertEquals(ShortcutType.SPEED_DIAL, ShortcutType.fromName("SPEED_DIAL"));
        assertEquals(ShortcutType.THIRD_PARTY, ShortcutType.fromName(null));
        assertEquals(ShortcutType.THIRD_PARTY, ShortcutType.fromName("NO_SUCH_KIND"));

        // Each call gives a new intent marked with its kind, so a caller may change it.
        Intent first = ShortcutType.APP_LAUNCH.createIntent();
        // Changing the first intent must not show up in the second; the second having no component
        // shows that createIntent returns a fresh intent each call.
        first.setClassName("com.example", "com.example.Main");
        Intent second = ShortcutType.APP_LAUNCH.createIntent();
        assertNotSame(first, second);
        assertEquals(null, second.getComponent());
        // The type's name is stored as an extra under this key, which is what fromName is given
        // when a saved intent's type is read back.
        assertEquals("APP_LAUNCH", second.getStringExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE"));
    }

    @Test
    public void theOnboardingAlarmRetriesAnHourLaterWhileTheScreenIsOff() {
        // An application context from a throwaway activity, so the system services come from
        // Robolectric's shadows.
        Context context = Robolectric.buildActivity(Activity.class).get().getApplicationContext();
        // A non-interactive power manager means the screen is off, the case in which the receiver
        // is expected to reschedule.
        shadowOf((android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Taken before the call, so the expected window brackets the moment the receiver reads the
        // clock.
        long before = System.currentTimeMillis();

        // The receiver is called directly with the extra naming the coach mark action; no
        // broadcast is sent.
        new AlarmReciever().onReceive(context, new Intent().putExtra("actions", "universal_coachmark"));

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long at = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        // The trigger must fall one hour (3,600,000 ms) after the call, with one second of slack
        // on each side: between before + 3,600,000 − 1000 and now + 3,600,000 + 1000.
        assertTrue(at >= before + 3600000L - 1000 && at <= System.currentTimeMillis() + 3600000L + 1000);
    }

    /** Today's one instance: "Standup", with a description and no location. */
    public static class Calendar extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns follow whatever projection the caller asks for, while URI, selection,
            // arguments and sort are ignored, so every query returns the same single row.
            MatrixCursor cursor = new MatrixCursor(projection);
            long now = System.currentTimeMillis();
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    // Each requested column is filled by name, and any column not named here stays
                    // null.
                    case CalendarContract.Instances.EVENT_ID: row[i] = 3; break;
                    case CalendarContract.Instances.TITLE: row[i] = "Standup"; break;
                    case CalendarContract.Instances.DESCRIPTION: row[i] = "Daily"; break;
                    case CalendarContract.Instances.ALL_DAY: row[i] = 0; break;
                    // BEGIN is now and END is fifteen minutes later (900,000 ms), so the event
                    // lies within today.
                    case CalendarContract.Instances.BEGIN: row[i] = now; break;
                    case CalendarContract.Instances.END: row[i] = now + 900000L; break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        /**
         * Only query is used; the other provider methods return null or 0 and store nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void theAgendaRefreshKeepsOneCopyOfEachEventAndRecycledRowsShowTheirDetails() throws Exception {
        // Registers the provider under CalendarContract.AUTHORITY so content resolver queries on
        // calendar URIs reach it.
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarEventAdapter adapter = new CalendarEventAdapter(activity);

        // The count rises on each data set change; the waits below use it to tell when a load has
        // been delivered.
        final int[] loads = new int[1];
        adapter.registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });

        adapter.loadEvents();
        ShortcutTestSupport.waitFor(() -> loads[0] >= 1);
        // A second load over the same data; a load that appended instead of replacing would leave
        // two rows instead of one.
        adapter.loadEvents();
        ShortcutTestSupport.waitFor(() -> loads[0] >= 2);
        assertEquals(1, adapter.getCount());

        // A row recycled from an event without a description shows this event's description.
        View row = adapter.getView(0, null, null);
        // Hiding the description mimics a row last bound to an event without one; passing it back
        // as convertView checks that binding makes it visible again.
        row.findViewById(R.id.calendar_event_description).setVisibility(View.GONE);
        row = adapter.getView(0, row, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.calendar_event_description).getVisibility());
        // Runs anything still posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
