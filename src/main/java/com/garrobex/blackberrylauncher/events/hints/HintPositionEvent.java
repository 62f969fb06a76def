package com.garrobex.blackberrylauncher.events.hints;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.widget.uihints.HintLayout;

/**
 * This Event is used for moving Hints to a specific position
 *
 */
public class HintPositionEvent {

    public final HintLayout layout;
    public final int x;
    public final int y;

    private HintPositionEvent(final HintLayout hintLayout, final int x, final int y) {
        this.layout = hintLayout;
        this.x = x;
        this.y = y;
    }

    /**
     * post event with hintLayout and new x,y position
     * 
     * @param hintLayout
     *            - layout holding the hint
     * @param x
     *            - new x position of hint
     * @param y
     *            - new y position of hint
     */
    public static void post(final HintLayout hintLayout, final int x, final int y) {
        // A null layout or a negative coordinate rejects the event. Zero is accepted, e.g. (0, 0).
        boolean isValid = true;
        if (hintLayout == null || x < 0 || y < 0 ) {
            isValid = false;
        }
        // Invalid input is logged and dropped rather than thrown, so callers never get an
        // exception.
        if (!isValid) {
            Logger.errorMessage("hintLayout: " + (hintLayout == null ? "null" : "valid") + ", x: " + x + ", y: " + y);
        } else {
            LauncherApplication.getEventBus().post(new HintPositionEvent(hintLayout, x, y));
        }
    }
}
