package com.garrobex.blackberrylauncher.events.hints;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.widget.uihints.HintLayout;

/**
 * This Event is used for moving Hints by an x,y position offset
 *
 */
public class HintMoveEvent {

    public final HintLayout layout;
    /**
     * x and y are not final, unlike the layout reference.
     */
    public int x;
    public int y;

    private HintMoveEvent(final HintLayout hintLayout, final int x, final int y) {
        this.layout = hintLayout;
        this.x = x;
        this.y = y;
    }

    /**
     * post event with hintLayout and x,y offsets to current position
     *
     * @param hintLayout
     *            - layout holding the hint
     * @param x
     *            - x offset
     * @param y
     *            - y offset
     */
    public static void post(final HintLayout hintLayout, final int x, final int y) {
        if (hintLayout == null) {
            Logger.errorMessage("hintLayout: " + (hintLayout == null ? "null" : "valid") + ", x: " + x + ", y: " + y);
        } else {
            LauncherApplication.getEventBus().post(new HintMoveEvent(hintLayout, x, y));
        }
    }
}
