/*
 * Checks that keyboard shortcuts run from key events sent to KeyboardShortcutsSettingsActivity.
 * Each test starts with fresh singletons, a Bee Browser app installed and a new activity whose
 * record of started activities is cleared. A long press is sent as a down, a repeat flagged as
 * long press and an up on one DispatcherState; a tap is a down and an up 50 ms apart. Results are
 * read from the activities recorded as started, and one test reaches the same lookup through a
 * broadcast instead of a key.
 */
package com.garrobex.shortcuts;

import static com.garrobex.shortcuts.ShortcutTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.SearchMode;
import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.picker.ShortcutEntrySuggestionPicker;
import com.garrobex.shortcuts.util.ShortcutIntents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A letter key held down (or released, in keyboard shortcut typing mode) runs its
 * shortcut. The key events reach KeyEventHandler from the activity as the home screen hands them
 * on (KeyboardShortcutsSettingsActivity forwards its keys the same way).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyShortcutLaunchTest {
    private ComponentName app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ShortcutTestSupport.resetSingletons();
        app = ShortcutTestSupport.installApp("com.example.bee", "Bee Browser");
        activity = Robolectric.buildActivity(KeyboardShortcutsSettingsActivity.class).setup().get();
        // Clearing the record leaves only the launches the key events cause.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Delivers the event to the activity's key callbacks as Activity.dispatchKeyEvent does. */
    private void send(KeyEvent event, KeyEvent.DispatcherState state) {
        // Passing a DispatcherState lets KeyEvent track the down, so a later flagged repeat can
        // reach onKeyLongPress.
        event.dispatch(activity, state, activity);
    }

    /** Holds the key: down, a repeat flagged as long press, then up. */
    private void longPress(int keyCode) {
        // A new state for each press, so tracking from one press does not carry into the next.
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
        send(down, state);
        send(KeyEvent.changeTimeRepeat(down, now + 600, 1, KeyEvent.FLAG_LONG_PRESS), state);
        // The up keeps the down's downTime and comes 700 ms after it, after the long-press repeat.
        send(new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, keyCode, 0), state);
    }

    private void tap(int keyCode) {
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        long now = SystemClock.uptimeMillis();
        send(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0), state);
        // No flagged repeat, so the key's long-press callback is never reached.
        send(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, keyCode, 0), state);
    }

    @Test
    public void longPressOfAnAssignedLetterStartsItsApp() throws Exception {
        ShortcutTestSupport.assignApp(app, 'B', KeyModifier.LONG_PRESS);

        longPress(KeyEvent.KEYCODE_B);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(app, started.getComponent());
        // The long press was taken; its key-up does not run anything else.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressOfAnUnassignedLetterOpensThePickerForIt() {
        longPress(KeyEvent.KEYCODE_Q);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShortcutEntrySuggestionPicker.class.getName(), started.getComponent().getClassName());
        // The picker's intent carries the key that was held and the long-press modifier.
        assertEquals('Q', ShortcutIntents.getShortcutKey(started));
        assertEquals(KeyModifier.LONG_PRESS, KeyModifier.fromIntent(started));
    }

    @Test
    public void shortKeyUpRunsOnlyInKeyboardShortcutTypingMode() throws Exception {
        ShortcutTestSupport.assignApp(app, 'B', KeyModifier.SHORT_KEY_UP);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_keyboard_typing_key), SearchMode.SEARCH.name()).commit();
        tap(KeyEvent.KEYCODE_B);
        // In SEARCH mode the same tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_keyboard_typing_key), SearchMode.KEYBOARD_SHORTCUT.name()).commit();
        tap(KeyEvent.KEYCODE_B);
        assertEquals(app, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void aShortcutThatCannotLaunchIsRemoved() throws Exception {
        // An app that is no longer installed.
        ShortcutTestSupport.assign(ShortcutType.APP_LAUNCH.createIntent()
                .setClassName("com.example.gone", "com.example.gone.Main"), "Gone", 'B', KeyModifier.LONG_PRESS);

        longPress(KeyEvent.KEYCODE_B);

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The failed entry is removed from the cache, which may take a moment, hence the wait.
        waitFor(() -> KeyboardShortcutCache.getInstance().findShortcut('B', KeyModifier.LONG_PRESS) == null);
    }

    @Test
    public void theCommandReceiverBroadcastRunsTheSameLookup() throws Exception {
        ShortcutTestSupport.assignApp(app, 'B', KeyModifier.LONG_PRESS);
        // The key is sent in lower case, yet it finds the assignment made for 'B'.
        Intent command = new Intent("com.garrobex.shortcuts.action.KEYBOARD_SHORTCUT")
                .putExtra("com.garrobex.shortcuts.KEY", 'b')
                .putExtra("com.garrobex.shortcuts.KEY_MODIFIER", KeyModifier.LONG_PRESS.name())
                .putExtra("vibrated", true);
        activity.sendBroadcast(command);
        waitFor(() -> true);

        // Read from the application rather than the activity, since the start comes from the
        // broadcast and not from the activity.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(app, started.getComponent());
        // A start from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
