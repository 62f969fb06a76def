package com.garrobex.blackberrylauncher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * A circular reveal of the view with id rootId, centred on the source rect (in screen
 * coordinates) and starting from the given radius; the view with id contentId inside it fades in
 * with the reveal. The disappearing side runs the same reveal backwards.
 */
public class RevealTransition extends Visibility {

    private static final int DURATION = 300;

    private final Rect sourceRect;

    private final int radius;

    private final int contentId;

    public RevealTransition(final Rect sourceRect, final int radius, final int rootId, final int contentId) {
        this.sourceRect = new Rect(sourceRect);
        this.radius = radius;
        this.contentId = contentId;
        // Only the root is animated; the content is reached through it.
        addTarget(rootId);
    }

    /**
     * Null when the view has no size yet, since there is nothing to reveal.
     */
    private Animator createReveal(final View view, final boolean appear) {
        final int width = view.getWidth();
        final int height = view.getHeight();
        if (width <= 0 || height <= 0 || !view.isAttachedToWindow()) {
            return null;
        }

        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        final int centerX = sourceRect.centerX() - location[0];
        final int centerY = sourceRect.centerY() - location[1];
        // The far radius reaches the corner furthest from the centre.
        final float farRadius = (float) Math.hypot(
                Math.max(Math.abs(centerX), Math.abs(width - centerX)),
                Math.max(Math.abs(centerY), Math.abs(height - centerY)));

        final Animator reveal = appear
                ? ViewAnimationUtils.createCircularReveal(view, centerX, centerY, radius, farRadius)
                : ViewAnimationUtils.createCircularReveal(view, centerX, centerY, farRadius, radius);

        final AnimatorSet set = new AnimatorSet();
        final View content = view.findViewById(contentId);
        if (content != null) {
            set.playTogether(reveal, appear
                    ? ObjectAnimator.ofFloat(content, View.ALPHA, 0f, 1f)
                    : ObjectAnimator.ofFloat(content, View.ALPHA, 1f, 0f));
        } else {
            set.play(reveal);
        }
        set.setInterpolator(appear ? new DecelerateInterpolator(1.5f) : new AccelerateInterpolator(1.5f));
        set.setDuration(DURATION);
        return set;
    }

    @Override
    public Animator onAppear(final ViewGroup sceneRoot, final View view, final TransitionValues startValues,
                             final TransitionValues endValues) {
        return createReveal(view, true);
    }

    @Override
    public Animator onDisappear(final ViewGroup sceneRoot, final View view, final TransitionValues startValues,
                                final TransitionValues endValues) {
        return createReveal(view, false);
    }
}
