package com.garrobex.common.events;

import android.content.Context;
import android.util.Log;

import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.keyboard.KeyModifier;

public class KeyboardShortcutEvent {
    private final static String LOG_TAG = "k";

    /** The {@code Context} object. */
    public final Context context;

    /** The key. */
    public final char key;

    /** The keyboard shortcut. */
    public final KeyModifier keyboardShortcut;

    /**
     * Constructor.
     *
     * @param context
     *            The {@code Context} object.
     * @param key
     *            The key.
     * @param keyboardShortcut
     *            The keyboard shortcut modifier.
     */
    private KeyboardShortcutEvent(Context context, char key, KeyModifier keyboardShortcut) {
        this.keyboardShortcut = keyboardShortcut;
        this.key = key;
        this.context = context;
    }

    /**
     * Posts a new {@code KeyboardShortcutEvent} to the event bus.
     *
     * @param context
     *            The {@code Context} object.
     * @param key
     *            The key.
     * @param keyboardShortcut
     *            The keyboard shortcut modifier.
     */
    public static void post(Context context, char key, KeyModifier keyboardShortcut) {

        // The normal case needs a context, a non-zero key and a modifier.
        if (context != null && key != 0 && keyboardShortcut != null) {
            LauncherApplication.getEventBus().post(new KeyboardShortcutEvent(context, key, keyboardShortcut));
        } else if (keyboardShortcut != null && keyboardShortcut.equals(KeyModifier.UNIVERSAL_KEY_UP)) {
            LauncherApplication.getEventBus().post(new KeyboardShortcutEvent(context, (char)0, keyboardShortcut));
        } else {
            Log.e(LOG_TAG, "Mandatory attribute missing");
        }
    }
}
