/*
 * Registers a TelemetryServiceStandIn binder under the name "telemetry" and sends a
 * launched-activity report for a mail inbox component. It then polls that binder until a bundle of
 * that type arrives and checks the tracker name, version and prefixed fields. The report arrives
 * asynchronously, so findReport bounds the wait.
 */
package com.garrobex.common.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.os.Bundle;

import com.garrobex.blackberrylauncher.events.LaunchedActivityReport;
import com.garrobex.ddt.ITelemetryService;
import com.garrobex.ddt.TelemetryServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The tracker the application creates forwards a launch report to the telemetry service.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and returns the first received bundle
     * whose "type" matches. It returns null if none arrives, which the caller's assertNotNull
     * turns into a failure.
     */
    private static Bundle findReport(TelemetryServiceStandIn telemetry, String type) throws InterruptedException {
        // The tracker handles events on the bus's background threads.
        for (int i = 0; i < 100; i++) {
            for (Bundle report : telemetry.getReceived()) {
                if (type.equals(report.getString("type"))) {
                    return report;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void launchingAnAppSendsAReportToTheTelemetryService() throws Exception {
        TelemetryServiceStandIn telemetry = new TelemetryServiceStandIn();
        // The binder is added before the report is sent, so it is in place whenever the tracker
        // looks the service up.
        ShadowServiceManager.addBinderService("telemetry", ITelemetryService.class, telemetry);

        ComponentName inbox = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        LaunchedActivityReport.send(inbox, "all_apps", false);

        Bundle report = findReport(telemetry, "launched_activity");
        assertNotNull(report);
        assertEquals("blackberrylauncher", report.getString("tracker"));
        assertEquals("1.0", report.getString("version"));
        // The component is compared in flattened package/class form.
        assertEquals(inbox.flattenToString(), report.getString("blackberrylauncher:component_name"));
        assertEquals("all_apps", report.getString("blackberrylauncher:source"));
        assertEquals("launched_activity", report.getString("blackberrylauncher:type"));
        // Only the key's presence is checked; its value is not compared.
        assertTrue(report.containsKey("blackberrylauncher:serial_number"));
    }
}
