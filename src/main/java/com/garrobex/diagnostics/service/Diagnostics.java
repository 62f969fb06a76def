package com.garrobex.diagnostics.service;

import android.app.Application;
import android.os.IBinder;
import android.util.Log;

import com.garrobex.diagnostics.TelemetryService;

import java.lang.reflect.Method;

/**
 * Connects the app to the "telemetry" system service of the vendor firmware. Where the service is
 * missing (or the hidden ServiceManager cannot be reached) reports are not sent.
 */
public final class Diagnostics {
    private static final String LOG_TAG = "Diagnostics";

    private static TelemetryService telemetryService;

    private Diagnostics() { }

    public static synchronized void initialize(Application application) {
        lookUp();
        if (telemetryService == null) {
            Log.w(LOG_TAG, "No telemetry service on this device, reports are not sent");
        }
    }

    /**
     * A service missing so far is looked up again, since it may have started after the app.
     *
     * @return the telemetry service, or null when the device has none
     */
    public static synchronized TelemetryService getTelemetryService() {
        if (telemetryService == null) {
            lookUp();
        }
        return telemetryService;
    }

    private static void lookUp() {
        try {
            // android.os.ServiceManager is hidden, so it is reached by reflection.
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            telemetryService = TelemetryService.TelemetryServiceStub.asInterface(
                    (IBinder) getService.invoke(null, "telemetry"));
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not look up the telemetry service: " + e);
            telemetryService = null;
        }
    }
}
