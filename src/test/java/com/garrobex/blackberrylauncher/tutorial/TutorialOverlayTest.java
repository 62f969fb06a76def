package com.garrobex.blackberrylauncher.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.KeyboardShortcutsSettingsActivity;
import com.garrobex.shortcuts.keyboard.receiver.AlarmReciever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The first-run tutorial over the home screen, started as Android starts the launcher (HOME
 * intent), and stepped through with its button as the user does.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialOverlayTest {

    @Before
    public void firstStart() {
        // The preferences object outlives a test's application; start each test as a first start.
        LauncherPreferences.getInstance(LauncherApplication.getAppContext()).setHelpOverlayShown(false);
        // The welcome page pulses until it is left; frames then come only as the clock is moved.
        ShadowChoreographer.setPaused(true);
    }

    private static MainActivity startHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().visible().get();
        for (int i = 0; i < 200 && !LayoutManager.getInstance().isLoaded(); i++) {
            idle(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle(1000);
        return activity;
    }

    /**
     * Moves the clock on a frame at a time: each frame may start the next animator of a sequence,
     * which a single jump of the clock would leave waiting for its first frame.
     */
    private static void idle(long millis) {
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - passed)));
        }
    }

    private static Fragment overlay(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.overlay_container);
    }

    private static Fragment page(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag("ACTIVE_PAGE");
    }

    /** Lets the page's entry animation and the button's fade-in end, then taps the button. */
    private static void next(Activity activity) {
        idle(10000);
        Button button = (Button) overlay(activity).getView().findViewById(R.id.button_next);
        assertTrue(button.isEnabled());
        button.performClick();
        idle(1000);
    }

    @Test
    public void firstStartShowsTheTutorialUntilItIsStepped() {
        MainActivity activity = startHome();

        assertTrue(overlay(activity) instanceof TutorialOverlayFragment);
        assertTrue(page(activity) instanceof WelcomeOverlayFragment);

        // Another brand without notification access: welcome, then the notification (Spark) page,
        // whose OK closes the overlay.
        next(activity);
        assertTrue(page(activity) instanceof SparkPage);
        next(activity);
        assertNull(overlay(activity));
        assertTrue(LauncherPreferences.getInstance(activity).isHelpOverlayShown());

        MainActivity again = startHome();
        idle(10000);
        assertNull(overlay(again));
    }

    /** The keyboard onboarding as the coach-mark alarm starts it; returns its right or left button. */
    private static Button startCoachmark(ActivityController<UniversalOnboardingActivity> controller, int buttonId) {
        controller.setup().visible();
        idle(10000);
        Activity activity = controller.get();
        assertTrue(page(activity) instanceof ShortcutOverlayFragment);
        return (Button) activity.findViewById(buttonId);
    }

    private static ActivityController<UniversalOnboardingActivity> coachmark() {
        Intent intent = new Intent(LauncherApplication.getAppContext(), UniversalOnboardingActivity.class)
                .putExtra("type", "COACHMARK");
        return Robolectric.buildActivity(UniversalOnboardingActivity.class, intent);
    }

    /** The coach-mark alarms armed for AlarmReciever. */
    private static List<ShadowAlarmManager.ScheduledAlarm> coachmarkAlarms() {
        AlarmManager alarmManager = (AlarmManager) LauncherApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmReciever.class.getName().equals(intent.getComponent().getClassName())
                    && "universal_coachmark".equals(intent.getStringExtra("actions"))) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    @Test
    public void coachmarkComesBackUntilTheKeySettingsAreOpened() {
        LauncherPreferences prefs = LauncherPreferences.getInstance(LauncherApplication.getAppContext());
        prefs.resetUniversalCoachmark();

        // Left without opening the settings: the coach mark is armed again, three days on.
        ActivityController<UniversalOnboardingActivity> skipped = coachmark();
        long before = System.currentTimeMillis();
        startCoachmark(skipped, R.id.button_left).performClick();
        skipped.pause().stop().destroy();
        assertTrue(prefs.isUniversalOnboardingShown());
        assertTrue(prefs.getUniversalCoachmarkDate() >= before + 72 * 60 * 60 * 1000L);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = coachmarkAlarms();
        assertEquals(1, alarms.size());
        assertEquals(prefs.getUniversalCoachmarkDate(), alarms.get(0).triggerAtTime);

        // When it comes back, the user opens the key settings from it: no coach mark is armed.
        ((AlarmManager) LauncherApplication.getAppContext().getSystemService(Context.ALARM_SERVICE))
                .cancel(alarms.get(0).operation);
        ActivityController<UniversalOnboardingActivity> opened = coachmark();
        startCoachmark(opened, R.id.button_right).performClick();
        Intent started = shadowOf(opened.get()).getNextStartedActivity();
        assertEquals(KeyboardShortcutsSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(opened.get().isFinishing());
        opened.pause().stop().destroy();
        assertTrue(coachmarkAlarms().isEmpty());
    }

    @Test
    public void coachmarkTurnedWhileShownStillOpensTheKeySettings() {
        ActivityController<UniversalOnboardingActivity> turned = coachmark();
        startCoachmark(turned, R.id.button_right);
        // The device is turned: Android builds the activity again from its saved state.
        Bundle state = new Bundle();
        turned.saveInstanceState(state).pause().stop().destroy();
        ActivityController<UniversalOnboardingActivity> again = coachmark().setup(state).visible();
        idle(10000);
        Button right = (Button) again.get().findViewById(R.id.button_right);
        assertTrue(right.isEnabled());
        right.performClick();
        assertEquals(KeyboardShortcutsSettingsActivity.class.getName(),
                shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
