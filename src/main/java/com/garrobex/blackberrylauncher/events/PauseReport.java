/*
 * Records a pause of all apps through ActivityUseEvent and then posts a PauseReport on the
 * application event bus for in-app subscribers.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.ActivityUseEvent;

public class PauseReport {

    private PauseReport() {
    }

    public static void send() {
        ActivityUseEvent.ActivityUseEventBuilder
                .builder()
                .setType(ActivityUseEvent.ActivityUseType.Pause)
                .setComponent(ActivityUseEvent.ALL_APPS)
                .setTimestamp(System.currentTimeMillis())
                .submit();
        // Posted after the usage record is submitted; the object carries no data, so its type is
        // the whole message.
        LauncherApplication.getEventBus().post(new PauseReport());
    }
}
