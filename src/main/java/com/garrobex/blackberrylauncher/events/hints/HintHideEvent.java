package com.garrobex.blackberrylauncher.events.hints;

import android.view.View;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.widget.uihints.HintLayout;

/** Event fired to Hide a specific Hint Layout */
public class HintHideEvent extends ViewHintEvent {

    private HintHideEvent(final HintLayout layout, final View view) {
        super(layout, view);
    }

    /**
     * Post event
     *
     * @param hintLayout
     *            - tip layout that should be hidden
     */
    public static void post(final HintLayout hintLayout, final View view) {
        // Both the layout and the view are required. A missing one is logged and nothing is
        // posted.
        if (hintLayout == null || view == null) {
            Logger.errorMessage("parameter is null");
        } else {
            LauncherApplication.getEventBus().post(new HintHideEvent(hintLayout, view));
        }
    }
}
