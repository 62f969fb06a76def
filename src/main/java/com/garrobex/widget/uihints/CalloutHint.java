package com.garrobex.widget.uihints;

import android.view.View;

/**
 * A hint shown as a callout: a text pointing at a view or at a point on the screen.
 */
public class CalloutHint {

    final View anchor;
    final int x;
    final int y;
    final String text;
    boolean showArrow = true;

    /**
     * @param x    horizontal screen position the callout points at
     * @param y    vertical screen position the callout points at
     * @param text the text of the callout
     */
    public CalloutHint(int x, int y, String text) {
        this.anchor = null;
        this.x = x;
        this.y = y;
        this.text = text;
    }

    /**
     * @param anchor the view the callout points at
     * @param text   the text of the callout
     */
    public CalloutHint(View anchor, String text) {
        this.anchor = anchor;
        this.x = 0;
        this.y = 0;
        this.text = text;
    }

    /**
     * Whether the callout shows its pointer towards the target. On by default.
     */
    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }
}
