package com.garrobex.shortcuts.creator.media;

import java.util.Locale;

/**
 * Shows a video size limit, given in bytes as MediaStore.EXTRA_SIZE_LIMIT holds it.
 */
public class SizePreference {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    private SizePreference() {
    }

    /**
     * For example 1048576 gives "1 MB" and 1572864 gives "1.5 MB".
     */
    public static String getDisplaySize(long bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        if (size == Math.floor(size)) {
            return String.format(Locale.getDefault(), "%d %s", (long) size, UNITS[unit]);
        }
        return String.format(Locale.getDefault(), "%.1f %s", size, UNITS[unit]);
    }
}
