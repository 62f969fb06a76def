package com.garrobex.widget.uihints;

/**
 * Events reported by the hint overlay.
 */
public final class OverlayEvents {

    private OverlayEvents() { }

    /**
     * Why an overlay went away.
     */
    public enum DismissReason {
        /** dismiss() was called by the app. */
        PROGRAMMATIC,
        /** The dismiss button, Enter or Escape was pressed. */
        DISMISS_BUTTON,
        /** The user touched a highlighted target. */
        HIGHLIGHT_INTERACTION
    }
}
