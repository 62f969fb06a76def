package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.events.ActivityUseEvent;

/**
 * Not posted on the launcher bus. It records a Resume through the common ActivityUseEvent, for the
 * icon layout screen, with the current time in milliseconds.
 */
public class ResumeEvent {

    public static void post() {
        //
        // Common modules statistics and tracking
        //
        ActivityUseEvent.ActivityUseEventBuilder.builder()
                                                .setType(ActivityUseEvent.ActivityUseType.Resume)
                                                .setComponent(ActivityUseEvent.ICON_LAYOUT)
                                                .setTimestamp(Long.valueOf(System.currentTimeMillis()))
                                                .submit();
    }
}
