/*
 * Wraps a ShortcutEntry in a removal event posted on the application event bus. post logs an error
 * and posts nothing for a null entry, so every delivered event carries a non-null shortcut.
 */
package com.garrobex.shortcuts.events;

import android.util.Log;

import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;

/**
 * Event posted to save a new or changed keyboard shortcut; KeyboardShortcutCache saves it.
 */
public class ShortcutRemoveEvent {
    private static final String LOG_TAG = "c";

    public final ShortcutEntry shortcut;

    protected ShortcutRemoveEvent(ShortcutEntry shortcut) {
        this.shortcut = shortcut;
    }

    public static void post(ShortcutEntry shortcut) {
        if (shortcut != null) {
            LauncherApplication.getEventBus().post(new ShortcutRemoveEvent(shortcut));
        } else {
            Log.e(LOG_TAG, "Missing mandatory attribute");
        }
    }
}
