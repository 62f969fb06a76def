package com.garrobex.blackberrylauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.common.events.ShortcutLifecycle;

/**
 * Receives the requests of other apps to add, remove or update a home-screen shortcut
 * (INSTALL_SHORTCUT, UNINSTALL_SHORTCUT, UPDATE_SHORTCUT) and saves them through ShortcutLifecycle.
 */
public class ShortcutRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ShortcutLifecycle.getInstance().handleIntent(intent);
    }

    /**
     * The same receiver for the uninstall actions, declared apart because they need their own
     * permission.
     */
    public static class Uninstall extends ShortcutRequestReceiver {
    }

    /**
     * The same receiver for UPDATE_SHORTCUT, declared apart because it needs its own permission.
     */
    public static class Update extends ShortcutRequestReceiver {
    }
}
