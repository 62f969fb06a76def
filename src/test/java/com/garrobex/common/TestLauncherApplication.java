package com.garrobex.common;

import android.os.Looper;

import com.garrobex.blackberrylauncher.DragController;
import com.garrobex.blackberrylauncher.data.NotificationTracker;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app as the tests run it (robolectric.properties names it). The event bus is static and so
 * outlives each test's Application and main looper: a main-thread delivery still queued when the
 * previous test ended would keep the bus's main-thread poster marked busy, and no later
 * main-thread event would ever arrive. Each test starts with that poster empty and idle, and
 * with no drag controller left from the previous test's activity.
 */
public class TestLauncherApplication extends LauncherApplication {

    /**
     * The test's background deliveries end before the next test starts (bounded): a late one would
     * load the model or the widgets from this test's state into the next. A bus thread may be
     * waiting for a task it posted to the main looper, which is emptied when the test ends, so the
     * looper runs until those threads are done.
     */
    @Override
    public void onTerminate() {
        ThreadPoolExecutor busThreads = ReflectionHelpers.getField(getEventBus(), "executorService");
        for (int i = 0; i < 100 && busThreads.getActiveCount() > 0; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        super.onTerminate();
    }

    @Override
    public void onCreate() {
        // A delivery the previous test's teardown started after its end (bounded) also ends first.
        ThreadPoolExecutor busThreads = ReflectionHelpers.getField(getEventBus(), "executorService");
        for (int i = 0; i < 100 && busThreads.getActiveCount() > 0; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        Object poster = ReflectionHelpers.getField(getEventBus(), "mainThreadPoster");
        Object queue = ReflectionHelpers.getField(poster, "queue");
        while (ReflectionHelpers.callInstanceMethod(queue, "poll") != null) {
            // Drops the previous test's undelivered events.
        }
        ReflectionHelpers.setField(poster, "handlerActive", false);
        // The drag controller is bound to the previous test's activity and may be left mid-drag.
        ReflectionHelpers.setStaticField(DragController.class, "instance", null);
        // The tutorial manager is a bus subscriber holding the previous test's preferences: this
        // test's application makes its own.
        Object tutorial = ReflectionHelpers.getStaticField(TutorialManager.class, "instance");
        if (tutorial != null) {
            getEventBus().unregister(tutorial);
            ReflectionHelpers.setStaticField(TutorialManager.class, "instance", null);
        }
        // The previous test's notification listener is no longer connected.
        if (NotificationTracker.getInstance() != null) {
            getEventBus().unregister(NotificationTracker.getInstance());
            ReflectionHelpers.setStaticField(NotificationTracker.class, "instance", null);
        }
        super.onCreate();
    }
}
