package com.garrobex.blackberrylauncher;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The launcher's preferences (res/xml/preferences.xml), stored in the default shared preferences
 * that LauncherPreferences reads. The icon layout and icon pack entries open their activities.
 */
public class SettingsFragment extends PreferenceFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
