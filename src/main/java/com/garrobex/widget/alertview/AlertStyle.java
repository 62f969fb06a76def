package com.garrobex.widget.alertview;

/**
 * Defines the associated named styles that can be applied to an alert.
 * <em>Custom</em> styles have no {@code attr} or {@code style} and cannot
 * be applied as named styles by the {@code AlertView}.
 *
 */
public enum AlertStyle {
    /**
     * The order of constants is the index into AlertContainerLayout's style id array.
     */
    DEFAULT(
            AlertViewResources.Styleable.AlertView_defaultAppearance,
            AlertViewResources.Style.AlertView_AlertAppearance_Default),

    COACH_MARK(
            AlertViewResources.Styleable.AlertView_coachmarkAppearance,
            AlertViewResources.Style.AlertView_AlertAppearance_Coachmark),

    HIGH_PRIORITY(
            AlertViewResources.Styleable.AlertView_highPrioAppearance,
            AlertViewResources.Style.AlertView_AlertAppearance_HighPriority),

    CONFIRMATION(
            AlertViewResources.Styleable.AlertView_confirmAppearance,
            AlertViewResources.Style.AlertView_AlertAppearance_Confirmation),

    IFTTT(
            AlertViewResources.Styleable.AlertView_iftttAppearance,
            AlertViewResources.Style.AlertView_AlertAppearance_IFTTT),

    /**
     * Its attribute comes from the SnackBarView styleable, not the AlertView one.
     */
    SNACKBAR(
            AlertViewResources.Styleable.SnackBarView_snackBarAppearance,
            AlertViewResources.Style.AlertView_AlertAppearance_SnackBar),

    ATTENTION(
            AlertViewResources.Styleable.AlertView_attentionAppearance,
            AlertViewResources.Style.AlertView_AlertAppearance_Attention),
    /**
     * Must stay last. AlertContainerLayout.applyStyle skips the final constant, so these -1 ids
     * are never looked up.
     */
    CUSTOM(-1, -1),
    ;

    private final int attrId;
    private final int styleId;

    AlertStyle(final int attr, final int style) {
        attrId = attr;
        styleId = style;
    }

    int getAttrId() {
        return attrId;
    }

    int getStyleId() {
        return styleId;
    }
}
