package com.garrobex.blackberrylauncher.data;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.events.IconPackChangedEvent;
import com.garrobex.blackberrylauncher.events.LauncherThemeChangedEvent;
import com.garrobex.blackberrylauncher.events.RefreshRequestEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class LauncherPreferences
{
    private final String widgetPopupKey;
    private final String disableAppDialogKey;
    private final String iconProviderKey;
    private final String iconLayoutKey;
    private final SharedPreferences defaultPrefs;
    private final SharedPreferences launcherPrefs;

    private static LauncherPreferences instance;

    private static SettingsChangeListener changeListener;

    private static long threeDaysMillis = 72 * 60 * 60 * 1000L;
    private static long fourDaysMillis = 96 * 60 * 60 * 1000L;
    private static long oneHourMillis = 60 * 60 * 1000L;

    /**
     * Only used internally.
     *
     * @param context The calling context
     */
    private LauncherPreferences(final Context context)
    {
        widgetPopupKey = context.getString(R.string.pref_widget_popup_key);
        disableAppDialogKey = context.getString(R.string.pref_disable_app_dialog_key);
        iconProviderKey = context.getString(R.string.pref_icon_provider_package_name_key);
        iconLayoutKey = context.getString(R.string.pref_icon_layout_key);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        launcherPrefs = context.getSharedPreferences("com.garrobex.BlackBerryLauncher.LauncherPrefs", Context.MODE_PRIVATE);

        // The listener is static and is registered once, on the two preference files of the first
        // instance built. It handles changes from both files.
        if (changeListener == null) {
            changeListener = new SettingsChangeListener();
            defaultPrefs.registerOnSharedPreferenceChangeListener(changeListener);
            launcherPrefs.registerOnSharedPreferenceChangeListener(changeListener);
        }
    }

    /**
     * Used to ensure a single instance of this class exists in the system.
     *
     * @param context The caller context
     * @return The instance
     */
    public static LauncherPreferences getInstance(final Context context)
    {
        // The context is used only on the first call. Later callers get the existing instance
        // whatever context they pass.
        if (instance == null) {
            instance = new LauncherPreferences(context);
        }

        return instance;
    }

    /**
     * @param iconLayout The new icon layout
     */
    public void setIconLayout(final GridSize iconLayout)
    {
        defaultPrefs.edit().putString(iconLayoutKey, iconLayout.toString()).apply();
    }

    public void setAllAppsSortingType(final int allAppsSortingType)
    {
        if (GridPanel.isValidPanelType(allAppsSortingType)) {
            launcherPrefs.edit().putInt("all_apps_sorting_type", allAppsSortingType).apply();
        } else {
            Logger.warnMessage("Invalid all apps sorting type: " + allAppsSortingType);
        }
    }

    /**
     * Stores the icon provider package and announces the change if it differs from the previous one.
     */
    public void setIconProviderPackage(final String iconProviderPackage)
    {
        // The previous value is read before the write so it can be compared. An unset key compares
        // as IconManager.PACKAGE_NAME.
        final String previousPackage = getIconProviderPackage();
        defaultPrefs.edit().putString(iconProviderKey, iconProviderPackage).apply();
        // The event is posted only on a real change, and it carries both the old and new package.
        if (!previousPackage.equals(iconProviderPackage)) {
            IconPackChangedEvent.post(previousPackage, iconProviderPackage);
        }
    }

    /**
     * @param firstLaunch {@code true} if this is the system is launching for the first time. else
     *            {@code false}
     */
    public void setFirstLaunch(final boolean firstLaunch)
    {
        SharedPreferences.Editor editor = launcherPrefs.edit();
        // The timestamp is written only when the stored flag goes from true, or unset, to false.
        // Later calls with false leave it alone, so isFirstLaunch's one-hour window always counts
        // from the first transition.
        if (launcherPrefs.getBoolean("first_launch", true) && !firstLaunch) {
            editor.putLong("first_launch_timestamp", System.currentTimeMillis());
        }
        editor.putBoolean("first_launch", firstLaunch).apply();
    }

    /**
     * @return {@code true} if this is the first time the system has run; {@code false} otherwise
     */
    public boolean isFirstLaunch()
    {
        boolean firstLaunch = launcherPrefs.getBoolean("first_launch", true);
        long firstLaunchTimestamp = launcherPrefs.getLong("first_launch_timestamp", 0);
        long dbModifiedTimestamp = launcherPrefs.getLong("db_modified_timestamp", 0);
        long currentTimestamp = System.currentTimeMillis();

        // Within an hour of the first launch and without any DB modification, treat it as a first launch again
        if (!firstLaunch && currentTimestamp - firstLaunchTimestamp < oneHourMillis && dbModifiedTimestamp == 0) {
            Logger.infoMessage("Overriding previous first launch");
            // Rewrites the stored false unchanged, so the stored flag stays false while this
            // window keeps returning true.
            launcherPrefs.edit().putBoolean("first_launch",false).apply();
            return true;
        }
        return firstLaunch;
    }

    public long getOneHourMillis()
    {
        return oneHourMillis;
    }

    /**
     * @param status {@code true} to enable the status bar widget pop-up; {@code false} to disable
     */
    public void setWidgetPopupEnabled(final boolean status)
    {
        defaultPrefs.edit().putBoolean(widgetPopupKey, status).apply();
    }

    /**
     * @param status {@code true} to enable the disable-app dialog; {@code false} to disable
     */
    public void setDisableAppDialog(final boolean status)
    {
        defaultPrefs.edit().putBoolean(disableAppDialogKey, status).apply();
    }

    /**
     * Call when a Universal Key is pressed to signify that the Launcher has coached the user on how
     * to use the key. Automatically progresses the coach-mark state to the next one.
     */
    public void advanceUniversalCoachmark()
    {
        SharedPreferences.Editor editor = launcherPrefs.edit();
        long nextUniversalCoachmarkState = launcherPrefs.getLong("universal_launch_next_coachmark_state", 0);
        // The state key holds the interval itself as a marker: 259,200,000 ms for three days,
        // 345,600,000 ms for four. Any value other than these two restarts the sequence at three
        // days.
        if (nextUniversalCoachmarkState == threeDaysMillis) {
            // On the Three Day alert. Set to show the Four Day alert
            // four days from now.
            editor.putLong("universal_launch_next_coachmark_state", fourDaysMillis).apply();
            // Both writes go through the same editor, so each apply commits every change made on
            // it so far.
            editor.putLong("universal_launch_next_coachmark_date", System.currentTimeMillis() + fourDaysMillis)
                    .apply();
            Logger.infoMessage("Setting Universal key coachmark for Four Days");
        } else if (nextUniversalCoachmarkState == fourDaysMillis) {
            // On the Four Day alert. The coachmark sequence is complete,
            // so clear it.
            editor.putLong("universal_launch_next_coachmark_state", 0).apply();
            editor.putLong("universal_launch_next_coachmark_date", 0).apply();
            Logger.debugMessage("Universal key coachmark completed");
        } else {
            // On neither. Set to show the Three Day alert
            // three days from now.
            editor.putLong("universal_launch_next_coachmark_state", threeDaysMillis).apply();
            editor.putLong("universal_launch_next_coachmark_date", System.currentTimeMillis() + threeDaysMillis)
                    .apply();
            Logger.debugMessage("Setting Universal key coachmark for Three Days");
        }
    }

    /**
     * Call after a universal key coach mark is shown.
     */
    public void resetUniversalCoachmark()
    {

        // A state of 0 means no coachmark is pending, so there is nothing to clear.
        if (launcherPrefs.getLong("universal_launch_next_coachmark_state", 0) == 0) {
            return;
        }

        SharedPreferences.Editor editor = launcherPrefs.edit();

        editor.putLong("universal_launch_next_coachmark_date", 0).apply();
        editor.putLong("universal_launch_next_coachmark_state", 0).apply();
        // This is reached only when a coachmark sequence is pending. With state 0 the early return
        // above skips the alarm cancel.
        LauncherUtils.cancelAlarm(LauncherApplication.getAppContext(), "universal_coachmark", 1337);
    }

    /**
     * @param shown {@code true} if the universal onboarding dialog has been shown, otherwise
     *            {@code false}.
     */
    public void setUniversalOnboardingShown(final boolean shown)
    {
        launcherPrefs.edit().putBoolean("KEY_UNIVERSAL_ONBOARDING_SHOWN", shown).apply();
    }

    /**
     * @return {@code true} if the universal onboarding has been configured, otherwise {@code false}.
     */
    public boolean isUniversalOnboardingConfigured()
    {
        return launcherPrefs.getBoolean("key_universal_onboarding_configured", false);
    }

    /**
     * @return The next universal key coachmark date in milliseconds
     */
    public long getUniversalCoachmarkDate()
    {
        return launcherPrefs.getLong("universal_launch_next_coachmark_date", 0);
    }

    /**
     * @param configured {@code true} if the universal onboarding has been configured, otherwise {@code false}.
     */
    public void setUniversalOnboardingConfigured(final boolean configured)
    {
        launcherPrefs.edit().putBoolean("key_universal_onboarding_configured", configured).apply();
    }

    /**
     * Marks the DB as being modified.
     */
    public void markDbModified()
    {
        // This uses commit, not apply, so the write is done before the method returns.
        launcherPrefs.edit().putLong("db_modified_timestamp", System.currentTimeMillis()).commit();
    }

    /**
     * @param shown {@code true} if the help overlay has been shown, otherwise {@code false}.
     */
    public void setHelpOverlayShown(final boolean shown)
    {
        launcherPrefs.edit().putBoolean("KEY_HELP_OVERLAY_SHOWN", shown).apply();
    }

    /**
     * @return allAppsSortingType
     */
    public int getAllAppsSortingType()
    {
        int returnval = launcherPrefs.getInt("all_apps_sorting_type", 0);

        // Reset an invalid stored value to the default sorting type
        if (!GridPanel.isValidPanelType(returnval)) {
            // A stored value that fails validation is overwritten with 0, so later reads skip this
            // branch.
            setAllAppsSortingType(0);
            returnval = 0;
        }
        return returnval;
    }

    public void setSparkStopAsking(final boolean status)
    {
        launcherPrefs.edit().putBoolean("KEY_SPARK_STOP_ASKING", status).apply();
    }

    public boolean isWidgetPopupEnabled()
    {
        // The widget popup is enabled until it is explicitly turned off.
        return defaultPrefs.getBoolean(widgetPopupKey, true);
    }

    public boolean isDisableAppDialog()
    {
        // The disable-app dialog is enabled until it is explicitly turned off.
        return defaultPrefs.getBoolean(disableAppDialogKey, true);
    }

    public String getIconProviderPackage()
    {
        return defaultPrefs.getString(iconProviderKey, IconManager.PACKAGE_NAME);
    }

    /**
     * @return The GridSize currently in use by the main panel.
     */
    public GridSize getIconLayout()
    {
        return new GridSize(defaultPrefs.getString(iconLayoutKey, ""));
    }

    public boolean isHelpOverlayShown()
    {
        return launcherPrefs.getBoolean("KEY_HELP_OVERLAY_SHOWN", false);
    }

    /**
     * @return {@code true} if the universal onboarding dialog has been shown, otherwise
     *         {@code false}.
     */
    public boolean isUniversalOnboardingShown()
    {
        return launcherPrefs.getBoolean("KEY_UNIVERSAL_ONBOARDING_SHOWN", false);
    }


    public boolean isTintedIconsEnabled()
    {
        return defaultPrefs.getBoolean(LauncherApplication.getAppContext().getString(R.string.pref_tinted_icons_key), false);
    }

    public boolean isSparkStopAsking()
    {
        return launcherPrefs.getBoolean("KEY_SPARK_STOP_ASKING", false);
    }

    /**
     * @return {@code true} if the selected theme is not the light theme
     */
    public boolean isDarkTheme()
    {
        final Context context = LauncherApplication.getAppContext();
        final String defaultTheme = context.getString(R.string.pref_theme_value_light);
        final String theme = defaultPrefs.getString(context.getString(R.string.pref_theme_key), defaultTheme);
        // Any stored theme other than the light value, including an unrecognised one, counts as
        // dark.
        return !theme.equals(defaultTheme);
    }

    /**
     * This reacts to writes in both the default and the launcher preference files. Every change
     * requests a backup, and only the widget-popup and theme keys post events.
     */
    private static class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        private static BackupManager backupManager;

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
        {
            if (backupManager == null) {
                backupManager = new BackupManager(LauncherApplication.getAppContext());
            }
            // The backup request goes out for every key, including internal counters like the
            // coachmark state.
            backupManager.dataChanged();

            Context context = LauncherApplication.getAppContext();
            if (key.equals(context.getString(R.string.pref_widget_popup_key))) {
                RefreshRequestEvent.post();
            } else if (key.equals(context.getString(R.string.pref_theme_key))) {
                // The theme event carries the new value and is posted before the refresh, falling
                // back to light when the key has no value.
                LauncherThemeChangedEvent.post(sharedPreferences.getString(key, context.getString(R.string.pref_theme_value_light)));
                RefreshRequestEvent.post();
            }
        }
    }
}
