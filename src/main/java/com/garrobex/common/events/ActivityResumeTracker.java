/*
 * Posts a Resume ActivityUseEvent for a component, stamped with System.currentTimeMillis; a null
 * component makes buildEvent log and post nothing.
 */
package com.garrobex.common.events;

import android.content.ComponentName;

public class ActivityResumeTracker {
    public static void trackResume(ComponentName componentName) {
        ActivityUseEvent.ActivityUseEventBuilder.builder()
                .setType(ActivityUseEvent.ActivityUseType.Resume)
                .setComponent(componentName)
                .setTimestamp(System.currentTimeMillis())
                .submit();
    }
}
