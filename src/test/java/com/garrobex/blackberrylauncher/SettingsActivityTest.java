package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.common.LauncherApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings screen, opened from the home screen: choosing the dark theme recreates the settings
 * screen and the home screen, and the settings screen comes back dark. The home screen keeps the
 * wallpaper theme; its panels read the dark setting when they are built.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        SettingsTestSupport.resetSingletons();
    }

    private static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void darkThemeRecreatesSettingsAndHomeScreen() {
        ActivityController<MainActivity> home = MainActivityTest.startHomeController();
        MainActivity homeBefore = home.get();

        // The home screen's settings button starts the settings screen over it.
        homeBefore.findViewById(R.id.settings_button).performClick();
        Intent started = shadowOf(homeBefore).getNextStartedActivity();
        assertNotNull(started);
        home.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        SettingsActivity settingsBefore = settings.get();
        assertTrue(isLight(settingsBefore));
        PreferenceFragment fragment = (PreferenceFragment) settingsBefore.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListPreference theme = (ListPreference) fragment.findPreference(settingsBefore.getString(R.string.pref_theme_key));

        // As the user picks "Dark" in the list.
        theme.setValue("dark");
        SettingsTestSupport.idle();

        assertTrue(LauncherPreferences.getInstance(RuntimeEnvironment.getApplication()).isDarkTheme());
        assertNotSame(settingsBefore, settings.get());
        assertFalse(isLight(settings.get()));
        Activity homeAfter = LauncherApplication.getInstance().getCurrentActivity();
        assertTrue(homeAfter instanceof MainActivity);
        assertNotSame(homeBefore, homeAfter);
    }
}
