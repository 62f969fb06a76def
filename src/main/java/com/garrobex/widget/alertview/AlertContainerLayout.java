package com.garrobex.widget.alertview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * AlertContainerLayout represents a class which contains Alert instances.
 * These can subclasses can embed Alerts into them and behave similarly.
 *
 */
public abstract class AlertContainerLayout extends FrameLayout implements AlertRouter.AlertDismissListener {

    private View currentView;
    /**
     * The animation callback of the alert whose view is currentView.
     */
    private AnimationCallback currentCallback;
    /**
     * One id per AlertStyle ordinal, excluding CUSTOM. Passed to Alert.realizeView.
     */
    private int[] styleIds;
    private Alert currentAlert;
    private AlertRouter router;
    private boolean animateChanges = true;
    /**
     * Both providers are non-null only while their animation runs; getMaxHeight reads them to
     * clamp the measured height.
     */
    private OutlineAnimator enterProvider;
    private OutlineAnimator exitProvider;
    private AlertListener globalListener;

    /**
     * Basic constructor, see full variant below for more details.
     */
    AlertContainerLayout(final Context context) {
        this(context, null);
    }

    /**
     * Basic constructor, see full variant below for more details.
     */
    AlertContainerLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Full variant of super method.
     */
    AlertContainerLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Gets the maximum height of the enter provider versus the exit provider;
     * this makes the container 'collapse' correctly.
     * @return the larger clip height, or -1 if no animation is running
     */
    private int getMaxHeight() {
        // Example: an enter clip of 40 and an exit clip of 120 give 120. With no providers the
        // result is -1, meaning no clamp.
        int height;
        if (this.enterProvider != null) {
            height = this.enterProvider.clipHeight;
        } else {
            height = -1;
        }

        return this.exitProvider != null ? Math.max(height, this.exitProvider.clipHeight) : height;
    }

    /**
     * Removes the current alert.
     */
    public void clearCurrentAlert() {
        // Clearing is reported to the old alert's listeners as REPLACED, not DISMISSED.
        this.currentAlert = null;
        showView(null, null, null, AlertListener.ExitReason.REPLACED);
    }

    /**
     * Applies the relevant style attributes outside of the Alert-specific set.
     * @param a The style attributes to be iterated over.
     */
    void applyStyle(final TypedArray a) {
        // Read all of the appearance styles for the alerts in one pass.
        final AlertStyle[] alertStyles = AlertStyle.values();
        // Assumes CUSTOM is the last AlertStyle constant. With 8 constants, 7 ids are stored.
        styleIds = new int[alertStyles.length - 1]; // Do not store styles for CUSTOM
        for (int i = 0; i < styleIds.length; i++) {
            // Takes the theme's appearance style when set, otherwise the style's built-in default.
            styleIds[i] = a.getResourceId(alertStyles[i].getAttrId(), alertStyles[i].getStyleId());
        }
    }

    /**
     * Remove a View from this ViewGroup. Should only be called after an
     * exit animation.
     * @param view The view to be removed
     */
    void detachView(final View view) {
        // Hide the view before removing it, then restore its visibility.
        view.setVisibility(GONE);
        // The view is left visible and fully opaque afterwards so it can be shown again.
        removeView(view);
        view.setVisibility(VISIBLE);

        // Restore the alpha the animation may have changed.
        view.setAlpha(1f);

        // Drops any provider still pointing at the removed view, so getMaxHeight stops using its
        // clip height.
        if (this.exitProvider != null && this.exitProvider.view == view) {
            this.exitProvider = null;
        }

        if (this.enterProvider != null && this.enterProvider.view == view) {
            this.enterProvider = null;
        }

    }

    void showView(final View newView,
                  final AnimationCallback listener,
                  final AlertRouter newRouter, final AlertListener.ExitReason reason) {
        final View oldView = this.currentView;
        AlertRouter oldRouter = null;
        if (oldView != null) {
            // Animate the old view out, or detach it right away
            if (this.animateChanges) {
                final float t = getTranslationY();

                // Runs for twice the platform's long animation time.
                final ValueAnimator exitAnim =
                        ValueAnimator.ofFloat(
                                t == 0 ? 1f : t,
                                0f).setDuration(
                                getResources().getInteger(android.R.integer.config_longAnimTime) * 2);

                this.exitProvider = new OutlineAnimator(this.currentView, this.currentCallback);

                // the old view no longer needs its enter animation
                if (this.enterProvider != null && this.enterProvider.view == this.currentView) {
                    this.enterProvider = null;
                }

                exitAnim.addUpdateListener(this.exitProvider);
                exitAnim.addListener(this.exitProvider);

                exitAnim.setInterpolator(new DecelerateInterpolator(4));

                // Removal waits for the end of the exit animation. Without animation, the view is
                // detached at once below.
                exitAnim.addListener(new RemoveViewListener(this.currentView));
                exitAnim.start();
            } else {
                detachView(this.currentView);
            }

            // The old router is kept so its exit is reported only after the new view has been
            // attached.
            if (this.router != null) {
                oldRouter = this.router;
            }
        }

        // Reset any translation before we animate in
        setTranslationY(0f);

        this.currentView = newView;
        this.currentCallback = listener;
        this.router = newRouter;

        if (this.currentView != null) {
            addView(this.currentView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Enter animates only once this container has been laid out; otherwise the view
            // appears at full size.
            if (this.animateChanges && isLaidOut()) {
                final ValueAnimator enterAnim =
                        ValueAnimator.ofFloat(
                                0f,
                                1f).setDuration(
                                getResources().getInteger(android.R.integer.config_longAnimTime) * 2);

                this.enterProvider = new OutlineAnimator(this.currentView, listener);
                enterAnim.addUpdateListener(this.enterProvider);
                enterAnim.addListener(this.enterProvider);

                enterAnim.setInterpolator(new DecelerateInterpolator(4));

                enterAnim.start();
            }

            // Order: old exit first, then the new alert's shown event.
            if (oldRouter != null) {
                // an old router may exist, but it has been detached/removed. We
                // can dispatch its exit event now.
                oldRouter.dispatchExit(reason);
            }

            if (this.router != null) {
                this.router.dispatchShown();
            }
        } else if (oldRouter != null) {
            // an old router may exist, but it has been detached/removed. We can
            // dispatch its exit event now.
            oldRouter.dispatchExit(reason);
        }
    }

    @Override
    public void onAlertDismissed(final Alert alert) {
        // Dismissals from an alert that was already replaced are ignored.
        if (alert.equals(this.currentAlert)) {
            this.currentAlert = null;
            showView(null, null, null, AlertListener.ExitReason.DISMISSED);
        }
    }

    /**
     * Get the current alert
     *
     * @return the current alert or null if no alert being displayed
     */
    public Alert getCurrentAlert() {
        return this.currentAlert;
    }

    /**
     * Get the current alert view
     *
     * @return the current alert view or null if no alert view being displayed
     */
    View getCurrentView() {
        return this.currentView;
    }

    AlertListener getGlobalListener() {
        return this.globalListener;
    }

    AlertRouter getRouter() {
        return this.router;
    }

    /**
     * Limits the measured height to the clip height while an animation runs.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int height = getMaxHeight();
        if (height >= 0) {
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // Clamps only an AT_MOST height larger than the clip. Example: AT_MOST 500 with a clip
            // of 120 measures 120; EXACTLY specs are left unchanged.
            if (heightMode == MeasureSpec.AT_MOST && heightSize > height) {
                final int width = getMeasuredWidth();
                setMeasuredDimension(width, height);
            }
        }
    }

    /**
     * Sets the current alert.
     * @param alert The Alert instance you have already created
     */
    public void setCurrentAlert(final Alert alert) {
        if (alert == null) {
            clearCurrentAlert();
            return;
        }

        // Stop any change animations if we're setting the same alert
        if (alert.equals(this.currentAlert)) {
            this.animateChanges = false;
            this.enterProvider = null;
            this.exitProvider = null;
        } else {
            this.animateChanges = true;
        }

        this.currentAlert = alert;

        // show the alert view
        final AlertRouter nextRouter = new AlertRouter(alert, this);
        nextRouter.setGlobalListener(this.globalListener);

        // realizeView marks the alert unmodifiable before its view is built.
        final View newView = alert.realizeView(getContext(), this, nextRouter, this.styleIds);
        if (newView == null) {
            throw new IllegalArgumentException("Alert did not create a view");
        }

        showView(newView, alert.getAnimationCallback(), nextRouter, AlertListener.ExitReason.REPLACED);
        // Restored after the swap so that later changes animate again.
        this.animateChanges = true;
    }

    public void setGlobalAlertListener(final AlertListener listener) {
        this.globalListener = listener;
        if (this.router != null) {
            // Pushes the listener to the live router as well, since it already copied the previous
            // value.
            this.router.setGlobalListener(listener);
        }
    }

    void setStyles(final int[] ids) {
        this.styleIds = ids;
    }

    private class RemoveViewListener extends AnimatorListenerAdapter {

        final View view;

        public RemoveViewListener(final View view) {
            this.view = view;
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            super.onAnimationEnd(animation);
            detachView(this.view);
        }
    }

    /**
     * Provides support for cropping along the height of a view. Rather than
     * using a Clip bounds approach, we crop the outline instead.
     */
    private class OutlineAnimator extends ViewOutlineProvider implements
            ValueAnimator.AnimatorUpdateListener,
            Animator.AnimatorListener {

        private final View view;
        private AnimationCallback listener;
        private AnimationCallback.AnimationProgress progress;

        private int clipHeight;

        private int fullHeight;

        OutlineAnimator(final View view, final AnimationCallback animationCallback) {
            this.view = view;

            if (animationCallback != null) {
                this.listener = animationCallback;
                this.progress = new AnimationCallback.AnimationProgress();
            }

            this.fullHeight = 0;
            this.clipHeight = 0;

            // The view starts clipped to height 0 until the first animation update sets a clip.
            this.view.setOutlineProvider(this);
            this.view.setClipToOutline(true);
        }

        /**
         * getOutline.
         *
         * @param view
         *            The view whose shape is being queried
         * @param outline
         *            The outline object to populate.
         *            Must not be null.
         */
        @Override
        public void getOutline(final View view, final Outline outline) {
            // Only the top clipHeight pixels are shown; the width is not clipped.
            outline.setRect(0, 0, view.getWidth(), this.clipHeight);
        }

        @Override
        public void onAnimationCancel(final Animator animation) {
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            // Clears the container's reference only if it still points at this provider, since a
            // newer one may have replaced it.
            if (AlertContainerLayout.this.enterProvider == this) {
                AlertContainerLayout.this.enterProvider = null;
            }

            if (AlertContainerLayout.this.exitProvider == this) {
                AlertContainerLayout.this.exitProvider = null;
            }

            // this provider is no longer needed
            this.view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        }

        @Override
        public void onAnimationRepeat(final Animator animation) {
        }

        @Override
        public void onAnimationStart(final Animator animation) {
        }

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            // While a layout is pending, the stored height is dropped and re-read on the next
            // frame after layout.
            if (this.view.isLayoutRequested()) {
                this.fullHeight = 0;
            } else if (this.fullHeight == 0) {
                this.fullHeight = this.view.getMeasuredHeight();
            }

            // Notify the delegate here
            final float f = (Float) animation.getAnimatedValue();

            // With a callback, progress goes to it and the alpha is untouched; without one, the
            // view fades with the same value.
            if (this.listener != null) {
                this.progress.setProgress(f);
                this.listener.onProgress(this.progress);
            } else {
                // Without an animation delegate, fade the view
                this.view.setAlpha(f);
            }

            // No height yet, we need to measure
            if (this.fullHeight != 0) {
                // Example: f = 0.5 with a full height of 200 gives a clip of 100.
                final int newHeight = (int) (f * this.fullHeight);
                if (newHeight != this.clipHeight) {
                    this.clipHeight = newHeight;
                    this.view.invalidateOutline();
                    this.view.invalidate();

                    // since we know the changes in sizes on behalf of clipping,
                    // we need to force a relayout to ensure the container gets
                    // the right size
                    this.view.requestLayout();
                }
            }
        }
    }
}
