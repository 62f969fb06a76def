package com.garrobex.blackberrylauncher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.common.Logger;

import java.util.Calendar;

/**
 * BroadcastReceiver to refresh any icons with a dynamically-updated date every day
 * Currently this just refreshes the Calendar icon, but if there are other icons
 * to dynamically update, they can be added here.
 *
 */
public class DailyCalendarIconReceiver extends BroadcastReceiver {
    // Keep track of the last day we refreshed the icon
    private static Integer lastRefreshDay = -1;

    /**
     * Reschedules itself on every delivery, so each alarm chains the next midnight alarm. The icon
     * refresh runs at most once per day of the month while the process lives.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.infoMessage("Received broadcast to refresh daily calendar icons");

        // Schedule the next alarm for tomorrow morning.
        scheduleNextRefresh(context);

        // Figure out the current day
        int thisRefreshDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        // If we haven't yet updated since midnight, do it now.
        if (lastRefreshDay == -1 || lastRefreshDay != thisRefreshDay) {
            // Refresh the calendar icon
            IconManager.getInstance().invalidateIcons();
            // The day is kept in a static field, so it is lost with the process. After a restart
            // it reads -1 again and the next broadcast always refreshes.
            lastRefreshDay = thisRefreshDay;
        }
    }

    /**
     * Schedule the next alarm to update dynamic date icons
     * @param context - The context that we were called from.
     */
    private void scheduleNextRefresh(Context context) {
        // If the alarm fires when the app is not running, this receiver will
        // automatically be invoked to re-schedule it.
        Intent intent = new Intent(context, DailyCalendarIconReceiver.class);
        // The same request code and intent are used each time, so this PendingIntent matches the
        // previous one and set() replaces the pending alarm instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Example: received at 14:30 on the 9th, the time is cut to 00:00:00.000 on the 9th and
        // one day is added, giving midnight at the start of the 10th in the default time zone.
        Calendar cal = Calendar.getInstance();

        // Set the alarm to start at midnight
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Add a day to set the next alarm for tomorrow
        cal.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // RTC does not wake the device; the alarm is delivered once it is awake.
        alarmMgr.set(AlarmManager.RTC, cal.getTimeInMillis(), alarmIntent);
    }
}
