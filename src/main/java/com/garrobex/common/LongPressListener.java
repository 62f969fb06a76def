package com.garrobex.common;

import android.app.Activity;

import com.garrobex.common.events.KeyboardShortcutEvent;
import com.garrobex.shortcuts.keyboard.KeyModifier;

/**
 * Given by an activity to KeyEventHandler: a key shortcut pressed in that activity is run from it
 * (launch, the assign picker, or the learning screen).
 */
public class LongPressListener {
    private final Activity activity;

    public LongPressListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs the shortcut of the key and modifier from this listener's activity.
     */
    public void onKeyShortcut(char key, KeyModifier modifier) {
        KeyboardShortcutEvent.post(activity, key, modifier);
    }
}
