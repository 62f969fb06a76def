package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * A FrameLayout that handles window insets as usual but returns them
 * unconsumed, so they keep being passed on to other views.
 */
public class InsetKeeperFrameLayout extends FrameLayout {

    public InsetKeeperFrameLayout(Context context) {
        super(context);
    }

    public InsetKeeperFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InsetKeeperFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InsetKeeperFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Only the result of super, which may be consumed, is dropped. The incoming insets are
        // returned, so views handled after this one still receive them.
        super.onApplyWindowInsets(insets);

        return insets;
    }
}
