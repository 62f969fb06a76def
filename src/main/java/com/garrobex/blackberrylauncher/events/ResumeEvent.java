package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.events.ActivityUseEvent;

/**
 * Not posted on the launcher bus. It records a Resume through the common ActivityUseEvent, with a
 * null activity name and the current time in milliseconds.
 */
public class ResumeEvent {

    public static void post() {
        //
        // Common modules statistics and tracking
        //
        ActivityUseEvent.ActivityUseEventBuilder.create()
                                                .setType(ActivityUseEvent.ActivityUseType.Resume)
                                                .setActivityName((String) null)
                                                .setTimestamp(Long.valueOf(System.currentTimeMillis()))
                                                .submit();
    }
}
