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
 * A {@link BroadcastReceiver} implementation that checks for a new day of the month, and
 * invalidates the icons displayed if it's a new day so the calendar icon can be updated.
 */
public class DailyCalendarReceiver extends BroadcastReceiver {

    /* The last day of the month that was seen */
    private static Integer lastDay = -1;

    /**
     * Only the day of the month is compared. lastDay starts at -1, so the first call always
     * invalidates.
     */
    public static void refreshDailyIcons() {
        Calendar currentCalendar = Calendar.getInstance();
        int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
        // lastDay is unboxed here, so the comparison is by value.
        if (lastDay == -1 || lastDay != currentDay) {
            /* Updating the day, and invalidating the calendar icons */
            Logger.debugMessage("Refresh daily calendar icons");
            IconManager.getInstance().invalidateIcons();
            lastDay = currentDay;
        }
    }
    
    /**
     * Each received broadcast schedules the next one, keeping a daily chain. Example: at 22:30 on
     * the 14th the time becomes 00:00 on the 14th, then 00:00 on the 15th. Reusing the same
     * PendingIntent means a new set replaces the pending alarm. RTC does not wake the device; the
     * alarm is delivered when it next wakes. The launcher's start (MainActivity) sets the first
     * alarm.
     */
    static void scheduleDailyAlarm(Context context) {
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                new Intent(context, DailyCalendarReceiver.class), PendingIntent.FLAG_IMMUTABLE);

        // Always set the alarm to be midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Need to add a day so the alarm is set to the next midnight, not the one we just
        // created
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Rescheduled first so the chain continues even if the icon refresh throws.
        scheduleDailyAlarm(context);
        refreshDailyIcons();
    }
}
