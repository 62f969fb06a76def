/*
 * Supplies a fixed application name, which DebugLog uses as its shared log tag.
 */
package com.garrobex.common.logging;

public class AppName {

    private static String appName = "UnifiedEmail";

    public static String getAppName() {
        return appName;
    }

}
