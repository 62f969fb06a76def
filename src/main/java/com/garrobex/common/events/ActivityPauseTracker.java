/*
 * Posts a Pause ActivityUseEvent for a component, stamped with System.currentTimeMillis; a null
 * component makes buildEvent log and post nothing.
 */
package com.garrobex.common.events;

import android.content.ComponentName;

public class ActivityPauseTracker {
    public static void trackPause(ComponentName componentName) {
        ActivityUseEvent.ActivityUseEventBuilder.builder()
                .setType(ActivityUseEvent.ActivityUseType.Pause)
                .setComponent(componentName)
                .setTimestamp(System.currentTimeMillis())
                .submit();
    }
}
