package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.events.ActivityUseEvent;

/**
 * Unlike PauseReport, this only submits the resume usage event and posts nothing on the event bus.
 */
public class ResumeReport {

    public static void send() {
        ActivityUseEvent.ActivityUseEventBuilder
                .create()
                .setType(ActivityUseEvent.ActivityUseType.Resume)
                .setContainer(ActivityUseEvent.ALL_APPS)
                .setTime(System.currentTimeMillis())
                .submit();
    }
}
