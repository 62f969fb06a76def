/*
 * Builds view animators and keeps a static set of the ones that are running. An animator is
 * tracked by having the shared trackingListener attached through trackAnimator, which the set,
 * property and value factories call before returning. The listener adds an animator to
 * trackedAnimators when it starts and removes it on end or cancel, so the set holds only started,
 * unfinished animators. The property and value factories also build an AnimationFrameListener with
 * a view. Animators are returned unstarted; callers configure and start them.
 */
package com.garrobex.blackberrylauncher.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.garrobex.blackberrylauncher.AnimationFrameListener;

import java.util.HashSet;

public class AnimatorHelper {
    /**
     * Shared by all callers. Cancel and end both remove the animator, and removing one that is
     * already gone from a HashSet has no effect.
     */
    public static HashSet<Animator> trackedAnimators = new HashSet<>();
    public static Animator.AnimatorListener trackingListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            trackedAnimators.add(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            trackedAnimators.remove(animation);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            trackedAnimators.remove(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Animate the background color of the target view.
     */
    public static Animator animateBackgroundColor(View target, int color) {
        // The cast needs a ColorDrawable background: any other drawable throws ClassCastException
        // and a missing background throws NullPointerException. The start color is read here, when
        // the animator is built, not when it starts.
        ColorDrawable bg = (ColorDrawable) target.getBackground();
        // ofArgb interpolates each ARGB channel on its own, and the "backgroundColor" property
        // name resolves to View.setBackgroundColor.
        return ObjectAnimator.ofArgb(target, "backgroundColor", bg.getColor(), color);
    }

    /**
     * Crossfade the backgrounds of two views.
     */
    public static Animator crossfadeBackgrounds(final View view1, final View view2) {
        final int view1Color = ((ColorDrawable) view1.getBackground()).getColor();
        final int view2Color = ((ColorDrawable) view2.getBackground()).getColor();

        // Only the alpha value is animated, from view1's alpha to view2's, and the RGB of each
        // view stays fixed.
        final ValueAnimator animator = ValueAnimator.ofInt(Color.alpha(view1Color), Color.alpha(view2Color));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int alpha = (int) valueAnimator.getAnimatedValue();
                // view2's alpha is derived from the current alpha and view1's starting alpha, and
                // the alpha == 255 guard avoids dividing by zero. Example with view1 alpha 200 and
                // view2 alpha 0: at alpha 200 revAlpha is 0, at 100 it is (100 * 255) / 155 = 164
                // after integer truncation, and at 0 it is 200.
                int revAlpha = alpha == 255 ? 255 : ((Color.alpha(view1Color) - alpha) * 255) / (255 - alpha);

                view1.setBackgroundColor(Color.argb(alpha, Color.red(view1Color), Color.green(view1Color), Color.blue(view1Color)));
                view2.setBackgroundColor(Color.argb(revAlpha, Color.red(view2Color), Color.green(view2Color), Color.blue(view2Color)));
            }
        });

        return animator;
    }

    /**
     * Create a new AnimatorSet that is tracked while running.
     */
    public static AnimatorSet createTrackedSet() {
        AnimatorSet set = new AnimatorSet();
        // The listener is on the set as a whole, so child animators added later are not registered
        // unless they are passed to trackAnimator.
        trackAnimator(set);
        return set;
    }

    /**
     * Create an animator for a property.
     *
     * @param target     The target view to animate
     * @param fieldName  The name of the property to change
     * @param values     The list of property values for the animator to go through
     * @return The animator
     */
    public static ObjectAnimator animateProperty(View target, String fieldName, float... values) {
        // Because the animator is configured through setters, values are keyframes in order, and a
        // single value makes the animation start from the property's current value when it runs.
        ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(target);
        animator.setPropertyName(fieldName);
        animator.setFloatValues(values);

        trackAnimator(animator);
        new AnimationFrameListener(animator, target);

        return animator;
    }

    /**
     * Unlike animateProperty, target may be any object and each PropertyValuesHolder animates its
     * own property, while trackingView is the view given to AnimationFrameListener.
     */
    public static ObjectAnimator animateValues(Object target, View trackingView, PropertyValuesHolder... values) {
        ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(target);
        animator.setValues(values);

        trackAnimator(animator);
        new AnimationFrameListener(animator, trackingView);

        return animator;
    }

    /**
     * Works on any animator, including ones not built here, and tracking begins only when its
     * start callback fires.
     */
    public static void trackAnimator(Animator animator) {
        animator.addListener(trackingListener);
    }
}
