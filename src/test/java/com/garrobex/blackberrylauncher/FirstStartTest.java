/*
 * Covers what a new user meets first: the keyboard-shortcut callout in the home screen's hint
 * layout, and the onboarding screen that the coach-mark alarm opens. The first test advances the
 * main looper by the callout timer's configured length between the first resume and a pause/resume
 * cycle, then counts the views that show the callout's text. The second test hands the alarm
 * receiver an intent, builds the activity from the intent the receiver starts, checks both
 * buttons, and follows the right button.
 */
package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.garrobex.blackberrylauncher.tutorial.UniversalOnboardingActivity;
import com.garrobex.shortcuts.KeyboardShortcutsSettingsActivity;
import com.garrobex.shortcuts.keyboard.receiver.AlarmReciever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

/**
 * What a new user meets: the keyboard-shortcut callout on the home screen and the key onboarding
 * the coach-mark alarm starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /** The callout's timer reads System.currentTimeMillis, which follows the host's clock (robolectric.properties). */
    @Test
    public void theShortcutCalloutShowsOnceItsTimerHasPassedWithoutAFling() {
        // Uses the controller rather than the activity alone, so the test can pause and resume the
        // same instance.
        ActivityController<MainActivity> controller = MainActivityTest.startHomeController();
        String text = controller.get().getString(R.string.help_overlay_no_keyboard_shortcuts_used);
        ArrayList<View> found = new ArrayList<>();

        // The first resume starts the timer; the home screen comes back after it has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                controller.get().getResources().getInteger(R.integer.pkb_shortcut_suggestion_timer_msec)));
        // The second resume repeats the callout check, and by now the timer has passed.
        controller.pause().resume();
        // One more second lets the callout's view be added to the hint layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // FIND_VIEWS_WITH_TEXT matches the views whose text contains the callout string; exactly
        // one match means the callout is shown, and shown once.
        controller.get().getHintLayout().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void theCoachmarkOnboardingHasTwoLabelledButtonsAndTheRightOneOpensTheKeySettings() {
        // The "actions" extra picks what the receiver does; with "universal_coachmark" it starts
        // the onboarding activity through the application.
        new AlarmReciever().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra("actions", "universal_coachmark"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The onboarding is built from the very intent the receiver started, so it gets the
        // receiver's extras. It is set up and made visible, and ten seconds of looper time let its
        // entrance run to the end.
        Activity onboarding = Robolectric.buildActivity(UniversalOnboardingActivity.class, started).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Button left = (Button) onboarding.findViewById(R.id.button_left);
        Button right = (Button) onboarding.findViewById(R.id.button_right);
        assertEquals(onboarding.getString(R.string.not_now), left.getText().toString());
        assertEquals(onboarding.getString(R.string.onboarding_keyboard_shortcuts_button), right.getText().toString());
        // An alpha of exactly 1, with zero tolerance, shows that both buttons have finished
        // appearing.
        assertEquals(1f, left.getAlpha(), 0f);
        assertEquals(1f, right.getAlpha(), 0f);

        // The settings activity is started from the onboarding activity itself, so it is read from
        // that activity's shadow rather than the application's.
        right.performClick();
        assertEquals(KeyboardShortcutsSettingsActivity.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }
}
