/*
 * Handles CHANGE_SPLAT broadcasts by reading a package name, target user serials, an optional
 * account id and a new count, and passing them to UserSerialsEvent.post; broadcasts with another
 * action, or without the package name or count extras, are dropped.
 */
package com.garrobex.blackberrylauncher.splat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.events.UserSerialsEvent;

/**
 * BroadcastReceiver to receive updates to the splat values of launcher items.
 */
public class SplatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.garrobex.blackberrylauncher.action.CHANGE_SPLAT".equals(intent.getAction())) {
            return;
        }

        if (!intent.hasExtra("com.garrobex.blackberrylauncher.splat.extra.PACKAGE_NAME")
                || !intent.hasExtra("com.garrobex.blackberrylauncher.splat.extra.COUNT")) {
            return;
        }

        final String packageName = intent.getStringExtra("com.garrobex.blackberrylauncher.splat.extra.PACKAGE_NAME");
        // When no account_id extra is sent, -1 is passed on as the account id.
        final long accountId = intent.getLongExtra("account_id", -1);
        long[] users = intent.getLongArrayExtra("com.garrobex.blackberrylauncher.splat.extra.USER_ARRAY");

        // Without a user array, the single user extra is used, falling back to the current user
        // when absent.
        if (users == null) {
            users = new long[] {
                intent.getLongExtra("com.garrobex.blackberrylauncher.splat.extra.USER",
                        ((UserManager) context.getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(Process.myUserHandle()))
            };
        }

        // The -1 default is only reached if the COUNT extra holds a non-int value, since its
        // presence was checked above.
        final int newCount = intent.getIntExtra("com.garrobex.blackberrylauncher.splat.extra.COUNT", -1);
        UserSerialsEvent.post(packageName, users, accountId, newCount);
    }
}
