/*
 * Hosts the keyboard shortcut settings screen, or hands off to an activity in another launcher
 * package when ShortcutIntents reports a system launcher installed. The constructor and onCreate
 * both check that condition, and only when it is false does the constructor create the lifecycle
 * analytics builder, which onCreate stamps with a start time and onDestroy stamps and submits.
 * Otherwise the screen shows one tab per modifier through ShortcutPagerAdapter. Key events go to
 * KeyEventHandler first and fall back to the default handling when it returns false.
 */
package com.garrobex.shortcuts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.ThemedActivity;
import com.garrobex.blackberrylauncher.events.ActionPerformedEvent;
import com.garrobex.common.LongPressListener;
import com.garrobex.common.Logger;
import com.garrobex.common.events.ActivityLifecycleEvent;
import com.garrobex.shortcuts.keyboard.list.ShortcutPagerAdapter;
import com.garrobex.shortcuts.support.KeyEventHandler;
import com.garrobex.shortcuts.util.ShortcutIntents;

public class KeyboardShortcutsSettingsActivity extends ThemedActivity {

    ViewPager pager;
    TabLayout tabs;
    String source = "Launcher_Settings";
    /**
     * True once the current key press has auto-repeated or been handled as a long press; passed to
     * handleKeyUp and cleared on every key up.
     */
    private boolean isRepeat = false;

    private ActivityLifecycleEvent.ActivityLifecycleEventBuilder analytics;

    /**
     * analytics stays null when a system launcher is installed, so each later use must either
     * return early or check for null.
     */
    public KeyboardShortcutsSettingsActivity() {
        if (!ShortcutIntents.isSystemLauncherInstalled()) {
            analytics = ActivityLifecycleEvent.ActivityLifecycleEventBuilder.builder();
        }
    }

    @Override
    protected int getDarkThemeResId() {
        return R.style.AppTheme_Dark_NoActionBar;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the same-named activity in the other launcher package and finishes; the return is
        // needed because analytics is null on this path and the code below dereferences it.
        if (ShortcutIntents.isSystemLauncherInstalled()) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    "com.garrobex.blackberrylauncher2", "com.garrobex.shortcuts.KeyboardShortcutsSettingsActivity")
            );
            ShortcutIntents.startActivitySafely(this, intent);
            finish();
            Logger.debugMessage("Start new launcher KeyboardShortcutsSettingsActivity");
            return;
        } else {
            String dataString = getIntent().getDataString();
            // A launch whose data string is exactly Launcher_Settings is reported as
            // launch_keyboard_settings with that source.
            if (dataString != null && dataString.equals(source)) {
                ActionPerformedEvent.post("launch_keyboard_settings", source);
            }
        }


        analytics.setComponent(getComponentName());
        analytics.setStartTimestamp(System.currentTimeMillis());
        setContentView(R.layout.activity_keyboard_shortcut_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.keyboard_shortcuts_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return a fragment for each of the available modifiers
        pager = (ViewPager) findViewById(R.id.available_modifiers_pager);
        pager.setAdapter(new ShortcutPagerAdapter(this, getFragmentManager()));

        tabs = (TabLayout) findViewById(R.id.available_modifiers_tabs);
        tabs.setupWithViewPager(pager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pager != null) { // pager might not be initialized in case of system launcher..
            ((ShortcutPagerAdapter) pager.getAdapter()).unregisterPrefsListener();
        }
        // Null on the redirect path, so nothing is submitted for it.
        if (analytics != null) {
            analytics.setStopTimestamp(System.currentTimeMillis());
            analytics.submit();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = KeyEventHandler.handleKeyDown(keyCode, event);

        // A repeat count of 0 marks the first down event of a press; any later auto-repeat sets
        // isRepeat.
        if (event.getRepeatCount() == 0) {
            isRepeat = false;
        } else {
            isRepeat = true;
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        boolean handled = KeyEventHandler.handleKeyLongPress(keyCode, event,
                new LongPressListener(this));

        if (!handled) {
            handled = super.onKeyLongPress(keyCode, event);
        } else {
            // Marks the press as repeated so the matching key up passes isRepeat as true, then
            // gives haptic feedback with a vibrate time of 100.
            isRepeat = true;
            Context context = getApplicationContext();
            long vibrateTime = 100;
            ShortcutIntents.vibrate(context, vibrateTime);
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean handled = KeyEventHandler.handleKeyUp(keyCode, event,
                new LongPressListener(this), isRepeat);

        if (!handled) {
            handled = super.onKeyUp(keyCode, event);
        }

        // Reset after each key up so the next press starts unflagged.
        isRepeat = false;
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow acts like back; super is still called, and its result returned,
        // even for that item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
