/*
 * Shows the settings fragment in the activity's content area and watches the app's default shared
 * preferences for as long as the activity exists. A change to the theme preference recreates this
 * activity, and also the application's current activity if there is one, cast as MainActivity.
 */
package com.garrobex.blackberrylauncher;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import com.garrobex.common.LauncherApplication;

/**
 * The settings activity.
 *
 */
public class SettingsActivity extends ThemedActivity {

  private SharedPreferences preferences;

  /**
   * Kept so that onDestroy can unregister the same instance that onCreate registered.
   */
  private PreferenceChangeListener preferenceListener = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set up the app bar
    ActionBar bar = getSupportActionBar();
    // The bar is null when the theme provides none; in that case the up button and elevation are
    // skipped.
    if (bar != null) {
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setElevation(getResources().getDimension(R.dimen.app_bar_elevation));
    }

    // Register the preference listener
    preferences = PreferenceManager.getDefaultSharedPreferences(LauncherApplication.getAppContext());
    preferenceListener = new PreferenceChangeListener();
    preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

    // Show the preference fragment
    getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Unregistering here means no preference change calls back into a destroyed activity.
    preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    preferenceListener = null;
    preferences = null;
  }

  private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * This method is called when preference is changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Restart activity if theme was changed
      if (key.equals(getString(R.string.pref_theme_key))) {
        SettingsActivity.this.recreate();

        // Also recreate main activity
        MainActivity mainActivity = (MainActivity) LauncherApplication.getInstance().getCurrentActivity();
        if (mainActivity != null) {
          mainActivity.recreate();
        }
      }
    }
  }
}
