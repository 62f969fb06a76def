package com.garrobex.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps times the launcher's screens record, in the launcher's own preferences.
 */
public class TimeTracker {

    public final MiscSettings miscSettings;

    public TimeTracker(Context context) {
        miscSettings = new MiscSettings(context.getSharedPreferences(
                "com.garrobex.BlackBerryLauncher.LauncherPrefs", Context.MODE_PRIVATE));
    }

    public static class MiscSettings {
        private final SharedPreferences prefs;

        MiscSettings(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        /**
         * When the quick actions panel, with its keyboard shortcut header, was last shown.
         */
        public void setLastShownTime(long time) {
            prefs.edit().putLong("quick_actions_last_shown_time", time).apply();
        }
    }
}
