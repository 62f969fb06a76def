/*
 * Collects colour and dimension resource ids from the generated R class into two nested holders,
 * so widget code refers to ResourceIds.Colors and ResourceIds.Dimens rather than R. Each constant
 * copies the matching R id unchanged. In this document the overlay reads only base_dark and the
 * two overlay button margins.
 */
package com.garrobex.widget.uihints;

public final class ResourceIds {
    public static final class Colors {
        public static final int base_dark = R.color.base_dark;
        public static final int hyper_red = R.color.hyper_red;
        public static final int primary_green = R.color.primary_green;
        public static final int font_dark_secondary = R.color.font_dark_secondary;
        public static final int font_dark_tertiary = R.color.font_dark_tertiary;
        public static final int sky_blue = R.color.sky_blue;
        public static final int font_bright_secondary = R.color.font_bright_secondary;
        public static final int font_bright_tertiary = R.color.font_bright_tertiary;

        public static final int font_dark_primary = R.color.font_dark_primary;
        public static final int font_bright_primary = R.color.font_bright_primary;
        public static final int sulphur_yellow = R.color.sulphur_yellow;

    }

    /**
     * These are ids, not pixel values; the overlay converts the margins with
     * Resources.getDimensionPixelSize.
     */
    public static final class Dimens {
        public static final int overlay_button_bottom_margin = R.dimen.overlay_button_bottom_margin;
        public static final int overlay_button_right_margin = R.dimen.overlay_button_right_margin;
        public static final int callout_bottom_padding = R.dimen.callout_bottom_padding;
        public static final int callout_left_padding = R.dimen.callout_left_padding;
        public static final int callout_right_padding = R.dimen.callout_right_padding;
        public static final int callout_top_padding = R.dimen.callout_top_padding;
    }
}
