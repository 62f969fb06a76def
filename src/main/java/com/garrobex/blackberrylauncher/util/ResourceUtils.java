/*
 * Divides an integer resource by a plain int in float arithmetic, e.g. resource value 3 over 4
 * gives 0.75.
 */
package com.garrobex.blackberrylauncher.util;

import android.content.res.Resources;

public class ResourceUtils {
    public static float getIntegerRatio(final Resources res, final int numerator, final int denominator) {
        final float n = res.getInteger(numerator);
        final float d = denominator;
        return n/d;
    }
}
