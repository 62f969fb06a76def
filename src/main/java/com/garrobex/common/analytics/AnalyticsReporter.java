/*
 * Forwards event payloads to a diagnostics tracker. The constructor reads the app's version name.
 * Only when both it and the application are present does it create the Tracker and initialize
 * Diagnostics; otherwise the tracker stays null. sendEvent turns an Event into a Bundle, logs it,
 * and copies each extra into a Builder under a key prefixed with the tracker's name. It then sends
 * the result, logging instead of throwing on send, remote or validation failures. While the
 * tracker is null every send is skipped, so a failed setup leaves only the debug log of each
 * payload.
 */
package com.garrobex.common.analytics;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.common.events.Event;
import com.garrobex.diagnostics.reporting.Builder;
import com.garrobex.diagnostics.reporting.Tracker;
import com.garrobex.diagnostics.reporting.exceptions.ValidationException;
import com.garrobex.diagnostics.service.Diagnostics;

public class AnalyticsReporter {
    private static final String LOG_TAG = "b";
    /**
     * Null when setup failed, and sendEvent checks it before building anything.
     */
    protected final Tracker tracker;

    /**
     * Prepare the analytics client.
     * @param application the application context
     */
    protected AnalyticsReporter(Application application) {
        String appVersion = null;

        if (application != null) {
            // get app version: we'll need it to identify our app version to analytics
            PackageManager pm = application.getPackageManager();

            try {
                // Flags of 0 ask for the plain PackageInfo, since only versionName is read from
                // it.
                PackageInfo pi = pm.getPackageInfo(application.getPackageName(), 0);
                appVersion = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, "could not get our package info");
            }
        }

        // Both conditions are needed: the Tracker is built from the version name, and Diagnostics
        // is initialized with the application.
        if (appVersion != null && application != null) {
            this.tracker = new Tracker("blackberrylauncher", appVersion);
            Diagnostics.initialize(application);
        } else {
            Log.e(LOG_TAG, "analytics reporter did not initialize");
            this.tracker = null;
        }
    }

    public void sendEvent(Event event) {
        if (event != null) {
            Bundle extras = event.toPayload();
            if (extras != null) {

                // This runs even when the tracker is null, so payloads still show in the debug log
                // without analytics.
                Log.d(LOG_TAG, extras.toString());

                if (tracker != null) {
                    Builder builder = new Builder(tracker, event.type);

                    for (String key : extras.keySet()) {
                        // Keys are namespaced by the tracker's name, so a payload key "x" becomes
                        // "name:x". Values are passed as stored in the Bundle.
                        builder.addField(tracker.getName() + ":" + key, extras.get(key));
                    }

                    // TODO: beware of leaking PII
                    try {
                        // send() may throw, and a result that is not successful is only logged,
                        // never retried.
                        boolean success = builder.send().isSuccess();
                        if (!success) {
                            Log.w(LOG_TAG, "Send event failed");
                        }
                    } catch (RemoteException e) {
                        Log.w(LOG_TAG, "Could not send event");
                    } catch (ValidationException e) {
                        Log.w(LOG_TAG, "Could not validate event");
                    }
                }
            }
        }
    }
}
