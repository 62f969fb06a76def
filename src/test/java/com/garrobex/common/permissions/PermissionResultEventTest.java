/*
 * Registers the test on the application's event bus, posts a result through
 * PermissionResultEvent.post, and checks that exactly one event arrives carrying the same helper
 * id and result.
 */
package com.garrobex.common.permissions;

import static org.junit.Assert.assertEquals;

import com.garrobex.common.LauncherApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionResultEventTest {

    private final List<PermissionResultEvent> received = new ArrayList<>();

    /**
     * The bus calls this for each posted PermissionResultEvent while the test is registered.
     */
    public void onEvent(PermissionResultEvent event) {
        received.add(event);
    }

    @Test
    public void postReachesSubscribersOfTheApplicationBus() {
        LauncherApplication.getEventBus().register(this);
        try {
            PermissionResultEvent.post(7, PermissionResultEvent.RESULT_CONTINUE);
        } finally {
            LauncherApplication.getEventBus().unregister(this);
        }
        // Checked after post returns, so the event was delivered on the posting thread.
        assertEquals(1, received.size());
        assertEquals(7, received.get(0).helperId);
        assertEquals(PermissionResultEvent.RESULT_CONTINUE, received.get(0).result);
    }
}
