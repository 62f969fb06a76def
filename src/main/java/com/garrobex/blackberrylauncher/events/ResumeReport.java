/*
 * Records a resume of all apps through ActivityUseEvent, stamped with the current time.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.events.ActivityUseEvent;

public class ResumeReport {

    /**
     * Unlike PauseReport.send, posts nothing on the application event bus.
     */
    public static void send() {
        ActivityUseEvent.ActivityUseEventBuilder
                .builder()
                .setType(ActivityUseEvent.ActivityUseType.Resume)
                .setComponent(ActivityUseEvent.ALL_APPS)
                .setTimestamp(System.currentTimeMillis())
                .submit();
    }
}
