/*
 * Packs a Runnable with a delay value and posts it on the application bus; post uses a delay of 0.
 * No argument is checked before posting.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.common.LauncherApplication;

public class DelayedRunnableEvent {

    public final Runnable runnable;
    public final long delay;

    protected DelayedRunnableEvent(Runnable runnable, long delay) {
        this.runnable = runnable;
        this.delay = delay;
    }

    public static void post(Runnable runnable) {
        LauncherApplication.getEventBus().post(new DelayedRunnableEvent(runnable, 0));
    }
    
    public static void postDelayed(Runnable runnable, long delay) {
        LauncherApplication.getEventBus().post(new DelayedRunnableEvent(runnable, delay));
    }

}
