/*
 * Checks the two reminders the launcher arms at start: a persisted job that posts a notification
 * asking for notification access, and an RTC alarm at the next midnight whose receiver arms the
 * following one. The job is run by hand with onStartJob, and the notification's action and delete
 * intents are delivered straight to AskActionReceiver. setUp restores the shared state the job
 * reads: the preference for not asking, the secure listener setting, the help overlay flag and the
 * notification channel. The tests then check when the job posts, and when it is scheduled again or
 * left unscheduled.
 */
package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.jobs.NotificationAccessRequestJobService;
import com.garrobex.common.LauncherApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;

/**
 * The reminders the launcher arms when it starts: the notification access request (a job that
 * posts a notification whose actions reach AskActionReceiver) and the daily calendar icon alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Context context;
    private NotificationManager notificationManager;
    private JobScheduler jobScheduler;

    @Before
    public void setUp() {
        // The application context outlives each test's application, as the preferences do, so the
        // shared state is reset in setUp.
        context = LauncherApplication.getAppContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The preferences object and the support library's copy of the listener setting outlive
        // a test's application.
        LauncherPreferences.getInstance(context).setSparkStopAsking(false);
        // Clearing the listener setting that a previous test may have filled in makes access count
        // as not granted again.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", "");
        // Marking the help overlay as shown means the launcher start in the first test shows the
        // desktop rather than the tutorial.
        LauncherPreferences.getInstance(context).setHelpOverlayShown(true);
        // The channel exists before any reminder is posted on it.
        LauncherUtils.createNotificationChannel(context);
    }

    /** Runs the access job as the job scheduler does and returns the notification it posted. */
    private Notification runAccessJob() {
        NotificationAccessRequestJobService service =
                Robolectric.buildService(NotificationAccessRequestJobService.class).create().get();
        // The job is started directly instead of waiting for the scheduler's latency; null stands
        // for the job parameters.
        service.onStartJob(null);
        // The reminder is read back by notification id 151, and null means the job posted nothing.
        return shadowOf(notificationManager).getNotification(151);
    }

    private static long nextMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Everything below the hour is zeroed and one day is added, so at 14:30 this gives the
        // coming 00:00, and at exactly 00:00:00.000 it gives the midnight 24 hours later.
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        return midnight.getTimeInMillis();
    }

    private ShadowAlarmManager.ScheduledAlarm calendarAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms whose intent has no explicit component are skipped; the calendar alarm is the
            // one addressed to DailyCalendarReceiver by class name, and null means none is
            // scheduled.
            if (intent.getComponent() != null
                    && DailyCalendarReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void launcherStartArmsTheAccessJobAndTheCalendarAlarm() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Starting the activity without visible() is enough for the launcher to arm both
        // reminders.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        JobInfo job = jobScheduler.getPendingJob(NotificationAccessRequestJobService.JOB_ID);
        assertNotNull(job);
        // 48 * 60 * 60 * 1000 = 172,800,000 ms, so the first reminder comes no sooner than two
        // days after start.
        assertEquals(48 * 60 * 60 * 1000L, job.getMinLatencyMillis());
        // A persisted job survives a device reboot.
        assertTrue(job.isPersisted());

        ShadowAlarmManager.ScheduledAlarm alarm = calendarAlarm();
        assertNotNull(alarm);
        // RTC fires on wall-clock time and does not wake a sleeping device.
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(nextMidnight(), alarm.triggerAtTime);

        // When it goes off, the receiver arms the next one.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        new DailyCalendarReceiver().onReceive(context, fired);
        assertNotNull(calendarAlarm());
    }

    @Test
    public void accessJobRemindsUntilTheUserSaysDontAsk() {
        // Scheduling the job first gives the don't-ask action a pending job to cancel, which the
        // assertions below check.
        LauncherUtils.scheduleNotificationAccessJob(context);
        Notification reminder = runAccessJob();
        assertNotNull(reminder);
        assertEquals("bblauncher_channel_1", reminder.getChannelId());
        // The first action on the reminder is the don't-ask action, and its title is the
        // do_not_ask string.
        assertEquals(context.getString(R.string.do_not_ask), reminder.actions[0].title.toString());

        // The user taps "don't ask again".
        Intent dontAsk = shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
        // The action's saved intent is delivered straight to the receiver, as a tap on the action
        // would deliver it.
        new AskActionReceiver().onReceive(context, dontAsk);

        // After don't ask, the reminder is removed, the pending job is cancelled, a run of the job
        // posts nothing, and a later schedule call adds no job.
        assertNull(shadowOf(notificationManager).getNotification(151));
        assertNull(jobScheduler.getPendingJob(NotificationAccessRequestJobService.JOB_ID));
        assertNull(runAccessJob());
        LauncherUtils.scheduleNotificationAccessJob(context);
        assertNull(jobScheduler.getPendingJob(NotificationAccessRequestJobService.JOB_ID));
    }

    @Test
    public void dismissedReminderAsksAgainLaterUnlessAccessIsGranted() {
        Notification reminder = runAccessJob();
        // The delete intent is what the system sends when the user swipes the reminder away.
        PendingIntent dismissed = reminder.deleteIntent;
        // Cancelling the notification first matches what the system does on a dismissal, before
        // the delete intent arrives.
        notificationManager.cancel(151);
        new AskActionReceiver().onReceive(context, shadowOf(dismissed).getSavedIntent());
        // A dismissal without don't ask puts the job back on the schedule.
        assertNotNull(jobScheduler.getPendingJob(NotificationAccessRequestJobService.JOB_ID));

        // With notification access, the job posts nothing and nothing is scheduled again.
        jobScheduler.cancelAll();
        // The setting lists flattened component names; this one names the launcher's
        // NotificationTracker as an enabled listener, so access counts as granted.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                context.getPackageName() + "/" + context.getPackageName() + ".data.NotificationTracker");
        assertNull(runAccessJob());
        // Delivering the same dismissal again shows that, once access is granted, a dismissal no
        // longer reschedules the job.
        new AskActionReceiver().onReceive(context, shadowOf(dismissed).getSavedIntent());
        assertNull(jobScheduler.getPendingJob(NotificationAccessRequestJobService.JOB_ID));
    }
}
