/*
 * Slides a view in or out by animating its LinearLayout bottom margin between zero and minus its
 * height, requesting a layout each frame.
 */
package com.garrobex.shortcuts.keyboard.list;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class SlideAnimation extends Animation {
    private final View view;

    private final LinearLayout.LayoutParams layoutParams;
    private final int startMargin;
    private final int endMargin;

    private boolean finished = false;

    public SlideAnimation(View view, int duration) {
        setDuration(duration);

        this.view = view;

        layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();

        startMargin = (layoutParams == null) ? 0 : layoutParams.bottomMargin;
        // A margin of 0 collapses to minus the height (e.g. -120 for a 120px view); any other
        // margin expands back to 0.
        endMargin = (startMargin == 0) ? view.getHeight() * -1 : 0;

        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            int newMarginBottom = startMargin + (int)((endMargin - startMargin) * interpolatedTime);
            layoutParams.bottomMargin = newMarginBottom;
            view.requestLayout();
        } else if (!finished) {
            layoutParams.bottomMargin = endMargin;
            view.requestLayout();
            finished = true;
        }
    }
}
