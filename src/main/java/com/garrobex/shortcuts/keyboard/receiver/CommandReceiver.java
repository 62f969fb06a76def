/*
 * Turns a keyboard shortcut broadcast into a KeyboardShortcutEvent carrying the key and its
 * modifier, and does nothing when ShortcutIntents reports the system launcher is installed.
 */
package com.garrobex.shortcuts.keyboard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.common.events.KeyboardShortcutEvent;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.util.ShortcutIntents;

public class CommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("DBG", "keyboard shortcut receiver created");
        if (ShortcutIntents.isSystemLauncherInstalled()) {
            Log.i(CommandReceiver.class.getSimpleName(), "Let new BlackBerry Launcher handle with this key event");
            return;
        }
        char shortcutKey = ShortcutIntents.getShortcutKey(intent);
        KeyModifier keyModifier = KeyModifier.fromIntent(intent);
        boolean hasVibrated = intent.getBooleanExtra("vibrated", false);

        // Long presses vibrate for 100 ms here unless the sender's "vibrated" extra reports it
        // already did, so the press gives a single vibration.
        if (keyModifier.equals(KeyModifier.LONG_PRESS) && !hasVibrated) {
            ShortcutIntents.vibrate(context, 100);
        }

        KeyboardShortcutEvent.post(context, shortcutKey, keyModifier);

    }

}
