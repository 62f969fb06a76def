package com.garrobex.shortcuts.creator.media;

/**
 * Splits a video duration limit, given in seconds as MediaStore.EXTRA_DURATION_LIMIT holds it,
 * into the minutes, seconds and milliseconds shown for it.
 */
public class DurationPreference {
    private DurationPreference() {
    }

    public static int getMinutes(int durationSeconds) {
        return durationSeconds / 60;
    }

    public static int getSeconds(int durationSeconds) {
        return durationSeconds % 60;
    }

    /**
     * A limit in whole seconds has no milliseconds part, so this is always 0.
     */
    public static int getMillis(int durationSeconds) {
        return (int) ((durationSeconds * 1000L) % 1000L);
    }
}
