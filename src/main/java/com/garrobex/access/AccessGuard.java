package com.garrobex.access;

import com.garrobex.platform.SystemProperties;

/**
 * The device policy for diagnostics, as the platform publishes it in system properties. Without
 * the properties nothing is restricted and every level is allowed.
 */
public final class AccessGuard {

    private AccessGuard() { }

    public static boolean isRestricted() {
        return SystemProperties.getBoolean("ro.diagnostics.restricted", false);
    }

    public static boolean isAllowed(int level) {
        return SystemProperties.getBoolean("persist.diagnostics.allowed." + level, true);
    }
}
