/*
 * Handles an alarm broadcast whose "actions" extra names what to show; only "universal_coachmark"
 * maps to an activity, the onboarding screen opened in coachmark mode. The activity is started
 * only while the device is unlocked, interactive and, on API 23 or later, not in idle mode.
 * Otherwise the same alarm is scheduled again one preference-defined hour later under request code
 * 1337, and the delay is logged.
 */
package com.garrobex.shortcuts.keyboard.receiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.tutorial.UniversalOnboardingActivity;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.shortcuts.util.ShortcutIntents;

public class AlarmReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        Intent activityIntent = null;

        String whichIntent = intent.getStringExtra("actions");

        switch (whichIntent) {
            case "universal_coachmark":
                activityIntent = new Intent(LauncherApplication.getAppContext(), UniversalOnboardingActivity.class);
                activityIntent.putExtra("type", "COACHMARK");
                break;
            default:
                break;
        }

        boolean isIdle = false;
        // isDeviceIdleMode exists only from API 23, so older devices leave isIdle false and skip
        // the idle check.
        if (LauncherUtils.atLeastApi23) {
            isIdle = pm.isDeviceIdleMode();
        }
        if ( !km.inKeyguardRestrictedInputMode() && pm.isInteractive() && (!LauncherUtils.atLeastApi23 || !isIdle)) {

            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ShortcutIntents.startActivitySafely(LauncherApplication.getAppContext(), activityIntent);
        }
        else {
            // the screen is locked, off or idle: try again later
            LauncherUtils.scheduleAlarm(LauncherApplication.getAppContext(), "universal_coachmark", 1337,
                    System.currentTimeMillis() + LauncherPreferences.getInstance(LauncherApplication.getAppContext()).getOneHourMillis());
            Logger.debugMessage("Screen Not active postponing tutorial.");
        }
    }
}
