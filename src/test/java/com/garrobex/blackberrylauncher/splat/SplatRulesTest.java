/*
 * Checks which CHANGE_SPLAT broadcasts SplatReceiver turns into badge events, and which count
 * changes SplatManager reports. The test registers itself on the launcher event bus in setUp and
 * unregisters in tearDown, so the shared bus keeps no test from an earlier run. The receiver test
 * calls onReceive directly and counts the UserSerialsEvents collected. The manager test calls
 * updateUserCounts repeatedly for one package and user, and compares each returned map of changes.
 */
package com.garrobex.blackberrylauncher.splat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.events.UserSerialsEvent;
import com.garrobex.common.LauncherApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which CHANGE_SPLAT broadcasts reach the badge counts, and which count changes are reported.
 */
@RunWith(RobolectricTestRunner.class)
public class SplatRulesTest {
    /**
     * The action and extra keys under which the receiver reads the package name and count.
     */
    private static final String ACTION = "com.garrobex.blackberrylauncher.action.CHANGE_SPLAT";
    private static final String PACKAGE = "com.garrobex.blackberrylauncher.splat.extra.PACKAGE_NAME";
    private static final String COUNT = "com.garrobex.blackberrylauncher.splat.extra.COUNT";

    private final List<UserSerialsEvent> received = new ArrayList<>();

    /**
     * Keeps each event posted to the bus while this test is registered, for the assertions.
     */
    public void onEvent(UserSerialsEvent event) {
        received.add(event);
    }

    @Before
    public void setUp() {
        LauncherApplication.getEventBus().register(this);
    }

    @After
    public void tearDown() {
        LauncherApplication.getEventBus().unregister(this);
    }

    @Test
    public void broadcastsNeedAPackageACountAndKnownUsers() {
        Context context = RuntimeEnvironment.getApplication();
        SplatReceiver receiver = new SplatReceiver();
        // The first broadcast has no count. The second names user serial 999, which no user has.
        // Neither posts an event.
        receiver.onReceive(context, new Intent(ACTION).putExtra(PACKAGE, "com.example.mail"));
        receiver.onReceive(context, new Intent(ACTION).putExtra(PACKAGE, "com.example.mail").putExtra(COUNT, 2)
                .putExtra("com.garrobex.blackberrylauncher.splat.extra.USER", 999L));
        assertTrue(received.isEmpty());

        // Without a user, the count is for the current user.
        receiver.onReceive(context, new Intent(ACTION).putExtra(PACKAGE, "com.example.mail").putExtra(COUNT, 2));
        assertEquals(1, received.size());
        long me = ((UserManager) context.getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(Process.myUserHandle());
        // The one event carries the current user's serial, and its index equals the count sent, 2.
        assertArrayEquals(new long[] {me}, received.get(0).getSerialNumbers());
        assertEquals(2, received.get(0).getIndex());
    }

    @Test
    public void onlyChangedCountsAreReportedAndZeroClearsACount() {
        SplatManager manager = new SplatManager(RuntimeEnvironment.getApplication());
        long[] users = {0L};
        // The key for the package, user serial 0 and the -1 that is also passed to each update.
        SplatManager.SplatKey key = new SplatManager.SplatKey("com.example.mail", 0L, -1L);

        // Setting 3 reports the key with 3. Setting 3 again changes nothing and reports an empty
        // map. Setting 0 reports the key with 0 and removes it from the stored counts. A second 0
        // finds no count left and reports nothing.
        assertEquals(Collections.singletonMap(key, 3), manager.updateUserCounts("com.example.mail", users, -1L, 3));
        assertTrue(manager.updateUserCounts("com.example.mail", users, -1L, 3).isEmpty());
        assertEquals(Collections.singletonMap(key, 0), manager.updateUserCounts("com.example.mail", users, -1L, 0));
        assertTrue(manager.getUserCounts().isEmpty());
        assertTrue(manager.updateUserCounts("com.example.mail", users, -1L, 0).isEmpty());
    }
}
