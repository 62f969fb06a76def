package com.garrobex.platform;

import java.lang.reflect.Method;

/**
 * Reads the platform's hidden android.os.SystemProperties by reflection.
 */
public final class SystemProperties {

    private SystemProperties() { }

    /**
     * @return the boolean value of the property, or def when it is not set or cannot be read
     */
    public static boolean getBoolean(String key, boolean def) {
        try {
            final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            final Method method = systemProperties.getMethod("getBoolean", String.class, boolean.class);
            return (Boolean) method.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
