/*
 * Carries a character key and modifier combination over the application event bus. The static post
 * method refuses incomplete combinations before building the event.
 */
package com.garrobex.shortcuts.events;

import android.util.Log;

import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.keyboard.KeyModifier;

/**
 * Event posted for a key combination made of a character key and a modifier.
 */
public class KeyShortcutEvent {
    private static final String LOG_TAG = "a";

    public final char key;
    public final KeyModifier modifier;

    protected KeyShortcutEvent(char key, KeyModifier modifier) {
        this.key = key;
        this.modifier = modifier;
    }

    public static void post(char key, KeyModifier modifier) {
        // A null modifier or the zero character counts as missing, so nothing is posted and an
        // error is logged.
        if (modifier != null && key != (char)0x00) {
            LauncherApplication.getEventBus().post(new KeyShortcutEvent(key, modifier));
        } else {
            Log.e(LOG_TAG, "Missing mandatory attribute");
        }
    }

}
