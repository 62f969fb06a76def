/*
 * Turns alert images and text into concrete values, taking an explicit value first and otherwise
 * an Android resource id, and applies shared image and button styling through one non-null
 * Context.
 */
package com.garrobex.widget.alertview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * Helper class for initializing AlertLayout views and common
 * operations.
 */
final class LayoutHelper {
    private final Context context;
    private static final String TAG = "h";

    LayoutHelper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("LayoutHelper cannot be instantiated " +
                    "with null Context");
        }
        this.context = context;
    }

    Drawable resolveDrawable(Drawable drawable, int resourceId) {
        if (drawable != null) {
            return drawable;
        }

        // Ids of zero or below count as unset, so the explicit drawable wins, then a positive id,
        // otherwise null.
        if (resourceId > 0) {
            return context.getDrawable(resourceId);
        } else {
            return null;
        }
    }

    CharSequence resolveText(CharSequence text, int resourceId) {
        if (text != null) {
            return text;
        }

        if (resourceId > 0) {
            String value = context.getString(resourceId);
            // A missing string is logged and raised as IllegalArgumentException instead of being
            // returned as null.
            if (value == null) {
                Log.e(TAG, "Failed to load CharSequence with resource id " + resourceId);
                throw new IllegalArgumentException("Could not resolve string with id "
                        + resourceId);
            }
            return value;
        } else {
            return null;
        }
    }

    void styleButton(ImageButton button) {
        styleImage(button);
        // Color 0 is fully transparent ARGB, so only the image shows.
        button.setBackgroundColor(0);
    }

    void styleImage(ImageView icon) {
        // The 100-pixel maximum takes effect only with adjustViewBounds on, which also keeps the
        // aspect ratio.
        icon.setMaxHeight(100);
        icon.setAdjustViewBounds(true);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
