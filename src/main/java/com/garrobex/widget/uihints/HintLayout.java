package com.garrobex.widget.uihints;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The layer the UI hints are shown in (id hint_layout on the desktop and the all-items panel).
 * Each hint is shown in its own HintOverlay, which is removed again once it is dismissed.
 */
public class HintLayout extends FrameLayout {

    public HintLayout(Context context) {
        super(context);
    }

    public HintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addHint(CalloutHint hint) {
        final HintOverlay overlay = new HintOverlay(getContext(), hint);
        overlay.setDismissListener(new HintOverlay.DismissListener() {
            @Override
            public void onDismiss(OverlayEvents.DismissReason reason) {
                removeView(overlay);
            }
        });
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay.requestFocus();
    }
}
