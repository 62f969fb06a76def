package com.garrobex.blackberrylauncher.util;

import android.content.res.Configuration;

import com.garrobex.common.LauncherApplication;

public class FontScale {
    /**
     * Get the inverse of the Font Scale
     *
     * Font Scale is 1 or greater.  This function will return 1 if Font Scale is 1
     * or a smaller fraction if Font Scale is larger than 1.
     *
     * This can be used to negate the effects of a larger font
     * @return 1 if Font Scale is 1 or a smaller fraction if FontScale is larger than 1
     */
    public static float getFontScaleInverse() {
        final Configuration configuration =
                LauncherApplication.getAppContext().getResources().getConfiguration();
        // A scale of 1.3 gives about 0.77. Scales of 1 or below return 1, so text is never
        // enlarged.
        if (configuration.fontScale > 1) {
            return 1 / configuration.fontScale;
        } else {
            return 1;
        }
    }
}
