package com.garrobex.shortcuts.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.SearchMode;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.LongPressListener;
import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.common.events.KeyboardShortcutEvent;
import com.garrobex.shortcuts.FirstTimeLearningActivity;
import com.garrobex.shortcuts.events.ShortcutAddEvent;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.picker.ShortcutEntrySuggestionPicker;
import com.garrobex.shortcuts.util.ShortcutIntents;

/**
 * Turns letter keys pressed in an activity into keyboard shortcuts: a long press always, a short
 * key-up when the typing preference is set to keyboard shortcuts. An instance on the event bus
 * runs every {@link KeyboardShortcutEvent}, from an activity or from CommandReceiver: a bound key
 * launches its shortcut (a shortcut that fails to launch is removed), an unbound key opens the
 * picker to assign it.
 */
public class KeyEventHandler {
    private static final String LOG_TAG = "KeyEventHandler";

    /** Set by the tutorial: the next bound key shows the learning screen once instead of running. */
    private static boolean hintProcessingEnabled = false;

    /**
     * True when the device has a physical keyboard.
     */
    public static boolean isSupported() {
        return LauncherApplication.getAppContext().getResources().getConfiguration().keyboard
                == Configuration.KEYBOARD_QWERTY;
    }

    public static void setHintProcessingEnabled(boolean enabled) {
        hintProcessingEnabled = enabled;
    }

    /**
     * The upper-case letter of a letter key, or 0.
     */
    private static char getKey(int keyCode, KeyEvent event) {
        if (keyCode < KeyEvent.KEYCODE_A || keyCode > KeyEvent.KEYCODE_Z || event.isCtrlPressed()
                || event.isAltPressed() || event.isMetaPressed()) {
            return 0;
        }
        return (char) ('A' + keyCode - KeyEvent.KEYCODE_A);
    }

    private static boolean isShortKeyUpEnabled() {
        Context context = LauncherApplication.getAppContext();
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_keyboard_typing_key), SearchMode.KEYBOARD_SHORTCUT.name());
        return SearchMode.fromName(mode) == SearchMode.KEYBOARD_SHORTCUT;
    }

    /**
     * Tracks a letter key so that holding it reaches handleKeyLongPress.
     */
    public static boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (getKey(keyCode, event) == 0) {
            return false;
        }
        event.startTracking();
        return true;
    }

    public static boolean handleKeyLongPress(int keyCode, KeyEvent event, LongPressListener listener) {
        char key = getKey(keyCode, event);
        if (key == 0) {
            return false;
        }
        listener.onKeyShortcut(key, KeyModifier.LONG_PRESS);
        return true;
    }

    /**
     * A letter released before a long press counts as a short key-up; consumed is true when the
     * press was already taken as a long press.
     */
    public static boolean handleKeyUp(int keyCode, KeyEvent event, LongPressListener listener, boolean consumed) {
        char key = getKey(keyCode, event);
        if (key == 0) {
            return false;
        }
        if (consumed || event.isCanceled()) {
            return true;
        }
        if (!isShortKeyUpEnabled()) {
            return false;
        }
        listener.onKeyShortcut(key, KeyModifier.SHORT_KEY_UP);
        return true;
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ShortcutIntents.startActivitySafely(context, intent);
    }

    public void onEventMainThread(KeyboardShortcutEvent event) {
        if (event.key == 0) {
            Log.w(LOG_TAG, "no key to run for " + event.keyboardShortcut);
            return;
        }
        Context context = event.context != null ? event.context : LauncherApplication.getAppContext();
        ShortcutEntry shortcut = KeyboardShortcutCache.getInstance().findShortcut(event.key, event.keyboardShortcut);
        if (shortcut == null) {
            Intent assign = new Intent(context, ShortcutEntrySuggestionPicker.class);
            assign.putExtra("com.garrobex.shortcuts.KEY", event.key);
            assign.putExtra("com.garrobex.shortcuts.KEY_MODIFIER", event.keyboardShortcut.name());
            start(context, assign);
        } else if (hintProcessingEnabled) {
            hintProcessingEnabled = false;
            Intent learning = new Intent(context, FirstTimeLearningActivity.class);
            learning.putExtra("com.garrobex.shortcuts.KEY", event.key);
            learning.putExtra("com.garrobex.shortcuts.KEY_MODIFIER", event.keyboardShortcut.name());
            start(context, learning);
        } else if (!ShortcutIntents.launchKeyboardShortcut(context, shortcut)) {
            Toast.makeText(context, context.getString(R.string.toast_invalid_shortcut_removed), Toast.LENGTH_LONG).show();
            ShortcutAddEvent.post(shortcut);
        }
    }
}
