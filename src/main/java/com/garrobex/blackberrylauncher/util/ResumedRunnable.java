package com.garrobex.blackberrylauncher.util;

import com.garrobex.common.LauncherApplication;
import android.util.Log;

/**
 * Abstract runnable that skips running if the launcher activity is not running
 */
public abstract class ResumedRunnable implements Runnable {

    /**
     * Final so subclasses cannot skip the check. Skipped work is dropped, not deferred.
     */
    @Override
    public final void run() {
        // Check to see if this runnable should fire
        if (! LauncherApplication.getInstance().isActivityRunning()) {
            Log.i("BBL", "Skipping runnable since activity is not running");
            return;
        }
        // Run actual runnable
        doRun();
    }

    public abstract void doRun();
}
