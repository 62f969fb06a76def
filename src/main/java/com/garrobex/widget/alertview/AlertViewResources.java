/*
 * Gathers the attribute arrays, their index constants and the style and drawable identifiers that
 * the alert views use to read themed colours and icons. AlertLayout passes an attribute array and
 * a style to obtainStyledAttributes, then uses the matching index constants to pick values out of
 * the returned TypedArray. The Style entries are the styles it reads, and DrawableRes supplies the
 * dismiss icon.
 */
package com.garrobex.widget.alertview;

import com.garrobex.blackberrylauncher.R;

public final class AlertViewResources {
    /**
     * Each index constant is the position of an attribute in the array just above it. A TypedArray
     * is read by position, so reordering an array without renumbering its constants would read the
     * wrong attribute.
     */
    public static final class Styleable {
        /**
         * Attributes that can be used with a AlertAppearance.
         */
        public static final int[] AlertAppearance = {
                R.attr.backgroundColor, R.attr.fontColors
        };
        /**
         * AlertLayout reads the alert background with this index and falls back to white when the
         * style has no value for it.
         */
        public static final int AlertAppearance_backgroundColor = 0;
        /**
         * This value is a style reference, not a colour. It is read with getResourceId and then
         * opened as a FontColors style.
         */
        public static final int AlertAppearance_fontColors = 1;
        /**
         * Attributes that can be used with a AlertView.
         */
        public static final int[] AlertView = {
                R.attr.attentionAppearance, R.attr.closedColor, R.attr.closedHeight, R.attr.coachmarkAppearance,
                R.attr.confirmAppearance, R.attr.defaultAppearance, R.attr.highPrioAppearance, R.attr.iftttAppearance
        };
        /**
         * These positions follow the same order as the entries in the AlertView array.
         */
        public static final int AlertView_attentionAppearance = 0;
        public static final int AlertView_closedColor = 1;
        public static final int AlertView_closedHeight = 2;
        public static final int AlertView_coachmarkAppearance = 3;
        public static final int AlertView_confirmAppearance = 4;
        public static final int AlertView_defaultAppearance = 5;
        public static final int AlertView_highPrioAppearance = 6;
        public static final int AlertView_iftttAppearance = 7;
        /**
         * Attributes that can be used with a FontColors.
         */
        public static final int[] FontColors = {
                R.attr.primaryFontColor, R.attr.secondaryFontColor, R.attr.tertiaryFontColor, R.attr.themedFontColor
        };
        /**
         * AlertLayout reads primary and secondary into the second and third colour slots; primary
         * colours the message and button text.
         */
        public static final int FontColors_primaryFontColor = 0;
        public static final int FontColors_secondaryFontColor = 1;
        public static final int FontColors_tertiaryFontColor = 2;
        public static final int FontColors_themedFontColor = 3;
        /**
         * Attributes that can be used with a SnackBarView.
         */
        public static final int[] SnackBarView = {
                R.attr.snackBarAppearance
        };
        /**
         * The array holds a single attribute, so its only valid index is 0.
         */
        public static final int SnackBarView_snackBarAppearance = 0;
    }

    /**
     * Each value is passed as the style argument to obtainStyledAttributes, together with an
     * attribute array from Styleable.
     */
    public static final class Style {
        // Styles for the appearances of the alert.
        public static final int AlertView = 2131886083;
        public static final int AlertView_AlertAppearance_Attention = 2131886085;
        public static final int AlertView_AlertAppearance_Coachmark = 2131886086;
        public static final int AlertView_AlertAppearance_Confirmation = 2131886087;
        public static final int AlertView_AlertAppearance_Default = 2131886088;
        public static final int AlertView_AlertAppearance_HighPriority = 2131886089;
        public static final int AlertView_AlertAppearance_IFTTT = 2131886090;
        public static final int AlertView_AlertAppearance_SnackBar = 2131886091;
        public static final int AlertView_AlertAppearance = 2131886084;

        // Styles for font and background colors.
        public static final int FontColors = 2131886319;
        /**
         * A CUSTOM colour config with accentColor 0 picks one of these two, BRIGHT or DARK; any
         * other theme throws.
         */
        public static final int FontColors_Bright = 2131886320;
        public static final int FontColors_Dark = 2131886321;

        public static final int SnackBar = 2131886365;
        public static final int SnackBar_Default = 2131886366;
    }

    public static final class DrawableRes {
        /**
         * The dismiss button shows this icon, tinted with the alert's primary colour through
         * setColorFilter.
         */
        public static final int ic_close_grey600_24dp = 2131230986;
    }


}
