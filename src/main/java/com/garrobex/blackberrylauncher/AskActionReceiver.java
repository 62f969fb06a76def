package com.garrobex.blackberrylauncher;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.jobs.NotificationAccessRequestJobService;
import com.garrobex.common.Logger;

/**
 * Receives the actions of the notification access request (see
 * LauncherUtils.showNotificationAccessRequest). ACTION_TYPE 0 is "don't ask again": the choice is
 * stored, the notification removed and the pending request job cancelled. ACTION_TYPE 1 is the
 * notification being dismissed: the request is scheduled again for later.
 */
public class AskActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"ABOUT_SPARKS_NOTIFICATION_ACCESS".equals(intent.getStringExtra("ASK_ABOUT"))) {
            return;
        }

        switch (intent.getIntExtra("ACTION_TYPE", -1)) {
            case 0:
                Logger.debugMessage("Notification access: stop asking.");
                LauncherPreferences.getInstance(context).setSparkStopAsking(true);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(151);
                NotificationAccessRequestJobService.cancelAccessRequest(context);
                break;
            case 1:
                Logger.debugMessage("Notification access request dismissed.");
                LauncherUtils.scheduleNotificationAccessJob(context);
                break;
            default:
                break;
        }
    }
}
