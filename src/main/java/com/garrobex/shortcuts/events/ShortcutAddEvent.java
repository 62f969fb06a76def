/*
 * Wraps a ShortcutEntry in an add event posted on the application event bus. post logs an error
 * and posts nothing for a null entry, so subscribers never receive an event whose shortcut is
 * null.
 */
package com.garrobex.shortcuts.events;

import android.util.Log;

import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;

/**
 * Event posted to delete a keyboard shortcut; KeyboardShortcutCache deletes it.
 */
public class ShortcutAddEvent {
    private static final String LOG_TAG = "b";

    public final ShortcutEntry shortcut;

    protected ShortcutAddEvent(ShortcutEntry shortcut) {
        this.shortcut = shortcut;
    }

    public static void post(ShortcutEntry shortcut) {
        if (shortcut != null) {
            LauncherApplication.getEventBus().post(new ShortcutAddEvent(shortcut));
        } else {
            Log.e(LOG_TAG, "Missing mandatory attribute");
        }
    }

}
