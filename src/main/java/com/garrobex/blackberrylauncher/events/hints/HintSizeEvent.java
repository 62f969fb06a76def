package com.garrobex.blackberrylauncher.events.hints;

import android.view.View;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.widget.uihints.HintLayout;

/**
 * This Event is used for changing the size feature of a hint
 *
 */
public class HintSizeEvent extends ViewHintEvent {

    private int size;

    private HintSizeEvent(final HintLayout layout, final View view, final int size) {
        super(layout, view);
        this.size = size;
    }

    /**
     * post event with layout, view and new size
     *
     * @param layout
     *            - hint layout holding the hint
     * @param view
     *            - view where hint was attached
     * @param size
     *            - new size feature of hint
     */
    public static void post(final HintLayout layout, final View view, final int size) {
        // Size must be at least 1. Zero, negative size or any null reference is logged and nothing
        // is posted.
        if (layout == null || view == null || size <= 0) {
            Logger.errorMessage("parameter is null or invalid size");
        } else {
            LauncherApplication.getEventBus().post(new HintSizeEvent(layout, view, size));
        }
    }

    /** @return size of hint */
    public int getSize() {
        return size;
    }
}
