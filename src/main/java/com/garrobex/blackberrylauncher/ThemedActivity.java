package com.garrobex.blackberrylauncher;

import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.common.LauncherApplication;

/**
 * This {@link ThemedActivity} applies the dark theme when it is enabled in the launcher
 * preferences.
 *
 * <p>Activities should derive from this class rather than the {@link AppCompatActivity}.
 */
public abstract class ThemedActivity extends AppCompatActivity {

  protected LauncherPreferences settings =
      LauncherPreferences.getInstance(LauncherApplication.getAppContext());

  protected ThemedActivity() {}

  @Override
  public Resources.Theme getTheme() {
    final Resources.Theme theme = super.getTheme();
    // With force set to true, the dark style overrides matching attributes of the base theme. The
    // light setting returns the base theme untouched.
    if (settings.isDarkTheme()) {
      theme.applyStyle(getDarkThemeResId(), true);
    }
    return theme;
  }

  /**
   * Subclasses override this to supply their own dark style.
   */
  protected int getDarkThemeResId() {
    return R.style.AppTheme_Dark;
  }
}
