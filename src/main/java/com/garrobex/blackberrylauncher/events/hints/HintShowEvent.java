package com.garrobex.blackberrylauncher.events.hints;

import android.view.View;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.widget.uihints.HintLayout;

/**
 * This Event is fired to notify that a Hint will be shown from a viewable
 *
 */
public class HintShowEvent extends ViewHintEvent {

    /**
     * Only created through post(), which guarantees both references are non-null.
     */
    private HintShowEvent(final HintLayout layout, final View view) {
        super(layout, view);
    }

    /** post event */
    public static void post(final HintLayout hintLayout, final View view) {
        // Posts only when both the layout and the view are present, otherwise logs.
        if (hintLayout != null && view != null) {
            LauncherApplication.getEventBus().post(new HintShowEvent(hintLayout, view));
        } else {
            Logger.errorMessage("Parameter were null");
        }

    }
}
