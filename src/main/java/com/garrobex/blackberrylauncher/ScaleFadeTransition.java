/*
 * Animates one target view when a visibility transition shows or hides it. An appearing view
 * shrinks from 112.5% to full size while fading in, and a disappearing view shrinks to 97.5% while
 * fading out, each over 220 ms.
 */
package com.garrobex.blackberrylauncher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 *  A scale + fade animation used for showing and hiding the target view.
 */
public class ScaleFadeTransition extends Visibility {

    public ScaleFadeTransition(final int targetId) {
        // Only the view with this id is animated by this transition.
        addTarget(targetId);
    }

    /**
     * Scale and fade play together with one shared duration but separate decelerate curves. The
     * scale eases more strongly, with factor 2.5, than the fade, with factor 1.5.
     */
    private Animator createScaleAlphaAnimator(final View view, final float scaleFrom, final float scaleTo, final float alphaFrom, final float alphaTo, final int duration) {
        AnimatorSet scale = new AnimatorSet();
        scale.play(ObjectAnimator.ofFloat(view, "scaleX", scaleFrom, scaleTo)).with(ObjectAnimator.ofFloat(view, "scaleY", scaleFrom, scaleTo));
        scale.setInterpolator(new DecelerateInterpolator(2.5f));
        Animator fade = ObjectAnimator.ofFloat(view, "alpha", alphaFrom, alphaTo);
        fade.setInterpolator(new DecelerateInterpolator(1.5f));
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scale, fade);
        set.setDuration(duration);
        return set;
    }

    @Override
    public Animator onAppear(final ViewGroup sceneRoot, final View view, final TransitionValues startValues,
                             final TransitionValues endValues) {
        return createScaleAlphaAnimator(view, 1.125f, 1.0f, 0.0f, 1.0f, 220);
    }

    @Override
    public Animator onDisappear(final ViewGroup sceneRoot, final View view, final TransitionValues startValues,
                                final TransitionValues endValues) {
        return createScaleAlphaAnimator(view, 1.0f, 0.975f, 1.0f, 0.0f, 220);
    }
}
