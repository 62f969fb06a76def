package com.garrobex.blackberrylauncher.events.hints;

import com.garrobex.common.LauncherApplication;

/** Event fired to reset all Hints */
public class ResetHintsEvent extends HintEvent {
    /**
     * Private, so instances only come from post(). The event carries no data.
     */
    private ResetHintsEvent() {
        // hide constructor
    }

    /** post event to bus */
    public static void post() {
        LauncherApplication.getEventBus().post(new ResetHintsEvent());
    }
}
