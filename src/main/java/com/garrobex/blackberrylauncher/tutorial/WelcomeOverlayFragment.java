/*
 * Onboarding page with three stages played in order. First a welcome title fades in. Then a circle
 * over the area given by emptySpaceRect appears with a repeating ripple. Last, the
 * calendar_overlay image fades in while a circle slides up and down over it in a loop. newInstance
 * passes the two target Rects in the arguments, onCreate reads them and the PowerManager, and
 * onCreateView uses them to place the circle container and the image. Each stage's views get alpha
 * 0 and VISIBLE when its animator is built. Both loops restart from their own end listeners and
 * stop once power save mode is on or the fragment is no longer added.
 */
package com.garrobex.blackberrylauncher.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.util.FontScale;
import com.garrobex.blackberrylauncher.util.ResourceUtils;
import com.garrobex.blackberrylauncher.util.ResumedRunnable;

/**
 * mIconRect and mEmptySpaceRect come only from the arguments. onCreateView dereferences both, so
 * the fragment must be created through newInstance with non-null Rects.
 */
public class WelcomeOverlayFragment extends OnboardingPage {  private Rect mIconRect;
    private Rect mEmptySpaceRect;
    private PowerManager powerManager;

    /**
     * The empty-space Rect is the first parameter and the icon Rect the second; each is stored
     * under its own key and read back in onCreate.
     */
    public static WelcomeOverlayFragment newInstance(Rect emptySpaceRect, Rect calendarIconRect) {
        WelcomeOverlayFragment fragment = new WelcomeOverlayFragment();
        Bundle args = new Bundle();
        args.putParcelable("ARG_ICON_RECT", calendarIconRect);

        args.putParcelable("ARG_EMPTY_SPACE_RECT", emptySpaceRect);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the empty-space stage. Title and detail fade in together, then the circle, then the
     * undercircle fades to 0.2 while growing, then the first ripple pulse plays.
     */
    private Animator createEmptySpaceAnimator() {
        View emptySpaceTitle = getView().findViewById(R.id.text_empty_space_title);
        View emptySpaceDetail = getView().findViewById(R.id.text_empty_space_detail);

        View emptySpaceCircle = getView().findViewById(R.id.empty_space_circle);
        View emptySpaceRipple = getView().findViewById(R.id.empty_space_ripple);
        View emptySpaceUndercircle = getView().findViewById(R.id.empty_space_undercircle);

        //Decrease the font sizes depending on the accessibility font size setting
        float scaleFactor= FontScale.getFontScaleInverse();

        final TextView emptySpaceTitleTextView = (TextView) emptySpaceTitle;
        emptySpaceTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                getResources().getInteger(R.integer.title_size) * scaleFactor);
        final TextView emptySpaceDetailTextView = (TextView) emptySpaceDetail;
        emptySpaceDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                getResources().getInteger(R.integer.paragraph_size) * scaleFactor);

        // The circle keeps this scale throughout. The ripple and undercircle scale animators run
        // from 1 to 1.7 instead, so those views leave this scale when their animators start.
        final float introScale = ResourceUtils.getIntegerRatio(getResources(), R.integer.float_tutorial_scale, getResources().getInteger(R.integer.float_scale));

        emptySpaceTitle.setAlpha(0.f);
        emptySpaceDetail.setAlpha(0.f);

        emptySpaceCircle.setAlpha(0.f);
        emptySpaceCircle.setScaleX(introScale);
        emptySpaceCircle.setScaleY(introScale);

        emptySpaceRipple.setAlpha(0.f);
        emptySpaceRipple.setScaleX(introScale);
        emptySpaceRipple.setScaleY(introScale);

        emptySpaceUndercircle.setAlpha(0.f);
        emptySpaceUndercircle.setScaleX(introScale);
        emptySpaceUndercircle.setScaleY(introScale);

        emptySpaceTitle.setVisibility(View.VISIBLE);
        emptySpaceDetail.setVisibility(View.VISIBLE);
        emptySpaceCircle.setVisibility(View.VISIBLE);
        emptySpaceRipple.setVisibility(View.VISIBLE);
        emptySpaceUndercircle.setVisibility(View.VISIBLE);

        final ObjectAnimator emptySpaceTitleAlpha = ObjectAnimator.ofFloat(emptySpaceTitle, "alpha", 0.0f, 1.0f);
        final ObjectAnimator emptySpaceDetailAlpha = ObjectAnimator.ofFloat(emptySpaceDetail, "alpha", 0.0f, 1.0f);

        final ObjectAnimator emptySpaceCircleAlpha = ObjectAnimator.ofFloat(emptySpaceCircle, "alpha", 0.0f, 1.0f);

        // The ripple fade-out below starts from the same 0.4 this fade-in ends at, so it continues
        // without a jump.
        final ObjectAnimator emptySpaceRippleAlpha = ObjectAnimator.ofFloat(emptySpaceRipple, "alpha", 0.0f, 0.4f);
        final ObjectAnimator emptySpaceUndercircleAlpha = ObjectAnimator.ofFloat(emptySpaceUndercircle, "alpha", 0.0f, 0.2f);

        final Animator rippleRipplerFadeOutAnimator = ObjectAnimator.ofFloat(emptySpaceRipple, "alpha", 0.4f, 0.0f);
        rippleRipplerFadeOutAnimator.setDuration(300);

        final AnimatorSet rippleScaleSet = new AnimatorSet();
        rippleScaleSet.playTogether(
                ObjectAnimator.ofFloat(emptySpaceRipple, "scaleX", 1.f, 1.7f),
                ObjectAnimator.ofFloat(emptySpaceRipple, "scaleY", 1.f, 1.7f));

        final AnimatorSet undercircleScaleSet = new AnimatorSet();
        undercircleScaleSet.playTogether(
                ObjectAnimator.ofFloat(emptySpaceUndercircle, "scaleX", 1.f, 1.7f),
                ObjectAnimator.ofFloat(emptySpaceUndercircle, "scaleY", 1.f, 1.7f));

        final AnimatorSet titleDetailSet = new AnimatorSet();
        titleDetailSet.playTogether(emptySpaceTitleAlpha, emptySpaceDetailAlpha);

        final AnimatorSet undercircleFadeSet = new AnimatorSet();
        undercircleFadeSet.playTogether(emptySpaceUndercircleAlpha, undercircleScaleSet);
        // setDuration on an AnimatorSet applies to every child, so the alpha and both scale
        // animators run 600 ms. The title, detail and circle fades keep the ObjectAnimator default
        // of 300 ms.
        undercircleFadeSet.setDuration(600);

        final AnimatorSet rippleFadeSet = new AnimatorSet();
        rippleFadeSet.playTogether(emptySpaceRippleAlpha, rippleScaleSet);
        rippleFadeSet.setDuration(600);

        final AnimatorSet pulseSet = new AnimatorSet();
        // One pulse takes 900 ms. The ripple grows to 1.7 while fading in to 0.4 for 600 ms, then
        // fades out over 300 ms. It ends invisible, so the next pulse restarts from scale 1 and
        // alpha 0 without a visible jump.
        pulseSet.playSequentially(rippleFadeSet, rippleRipplerFadeOutAnimator);

        // Restarting the pulse after each end makes it loop. The restart is posted to the view
        // rather than started inside the end callback, and isAdded is checked before getView. The
        // outer sequence moves on after the first pulse, and later pulses run alongside the next
        // stage. Once power save mode skips a restart, nothing else starts the pulse again.
        pulseSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isAdded()) {
                    getView().post(new ResumedRunnable() {
                        @Override
                        public void doRun() {
                            // Don't pulse the empty space circle if we are in power save mode.
                            if(!powerManager.isPowerSaveMode()) {
                                pulseSet.start();
                            }
                        }
                    });
                }
            }
        });

        final AnimatorSet finalAnimation = new AnimatorSet();
        finalAnimation.playSequentially(titleDetailSet, emptySpaceCircleAlpha, undercircleFadeSet, pulseSet);

        return finalAnimation;
    }

    /**
     * Builds the popup stage: title and detail fade in, then the image, then the circle movement
     * loop begins.
     */
    private Animator createPopupWidgetAnimator() {
        View popupWidgetTitle = getView().findViewById(R.id.text_popup_widget_title);
        View popupWidgetDetail = getView().findViewById(R.id.text_popup_widget_detail);

        View popupWidget = getView().findViewById(R.id.popup_widget);
        View popupWidgetCircle = getView().findViewById(R.id.popup_widget_circle);

        final float introScale = ResourceUtils.getIntegerRatio(getResources(), R.integer.float_tutorial_scale, getResources().getInteger(R.integer.float_scale));

        //Decrease the font sizes depending on the accessibility font size setting
        float scaleFactor= FontScale.getFontScaleInverse();

        final TextView popupWidgetTitleTextView = (TextView) popupWidgetTitle;
        popupWidgetTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                getResources().getInteger(R.integer.title_size) * scaleFactor);
        final TextView popupWidgetDetailTextView = (TextView) popupWidgetDetail;
        popupWidgetDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                getResources().getInteger(R.integer.paragraph_size) * scaleFactor);

        popupWidgetTitle.setAlpha(0.0f);
        popupWidgetDetail.setAlpha(0.0f);

        popupWidget.setAlpha(0.0f);
        popupWidgetCircle.setAlpha(0.f);
        // Starting at zero translation keeps the circle at its layout position until the first
        // slide.
        popupWidgetCircle.setTranslationY(0.f);

        popupWidgetTitle.setVisibility(View.VISIBLE);
        popupWidgetDetail.setVisibility(View.VISIBLE);

        popupWidget.setScaleX(introScale);
        popupWidget.setScaleY(introScale);
        popupWidget.setVisibility(View.VISIBLE);

        popupWidgetCircle.setScaleX(introScale);
        popupWidgetCircle.setScaleY(introScale);
        popupWidgetCircle.setVisibility(View.VISIBLE);

        final ObjectAnimator popupWidgetTitleAlpha = ObjectAnimator.ofFloat(popupWidgetTitle, "alpha", 0.0f, 1.0f);
        final ObjectAnimator popupWidgetDetailAlpha = ObjectAnimator.ofFloat(popupWidgetDetail, "alpha", 0.0f, 1.0f);

        final ObjectAnimator popupWidgetAlpha = ObjectAnimator.ofFloat(popupWidget, "alpha", 0.0f, 1.0f);
        final ObjectAnimator popupWidgetCircleAlpha = ObjectAnimator.ofFloat(popupWidgetCircle, "alpha", 0.0f, 1.0f);

        final Animator slideUpAnimator = ObjectAnimator.ofFloat(popupWidgetCircle, "translationY", 0.0f,
                -getResources().getDimension(R.dimen.help_overlay_popup_widget_circle_translation));
        slideUpAnimator.setInterpolator(new DecelerateInterpolator());
        slideUpAnimator.setDuration(1000);

        final Animator slideDownAnimator = ObjectAnimator.ofFloat(popupWidgetCircle, "translationY", 0.0f,
                getResources().getDimension(R.dimen.help_overlay_popup_widget_circle_translation));
        slideDownAnimator.setInterpolator(new DecelerateInterpolator());
        slideDownAnimator.setDuration(1000);

        final Animator circleFadeOutAnimator = ObjectAnimator.ofFloat(popupWidgetCircle, "alpha", 1.0f, 0.0f);
        // Resetting translationY after the fade-out returns the invisible circle to rest, where
        // the next slide's fixed 0 start expects it.
        circleFadeOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                popupWidgetCircle.setTranslationY(0.0f);
            }
        });
        final AnimatorSet titleDetailSet = new AnimatorSet();
        titleDetailSet.playTogether(popupWidgetTitleAlpha, popupWidgetDetailAlpha);

        final AnimatorSet moveUpSet = new AnimatorSet();
        // The two sets share the fade-in and fade-out animators and differ only in slide
        // direction; moveUpSet followed by moveDownSet forms one cycle.
        moveUpSet.playSequentially(popupWidgetCircleAlpha, slideUpAnimator, circleFadeOutAnimator);

        final AnimatorSet moveDownSet = new AnimatorSet();
        moveDownSet.playSequentially(popupWidgetCircleAlpha, slideDownAnimator, circleFadeOutAnimator);

        final AnimatorSet popupWidgetCircleMovementSet = new AnimatorSet();
        popupWidgetCircleMovementSet.playSequentially(moveUpSet, moveDownSet);

        // Loops the movement the same way as the ripple pulse. At the end of each cycle, a restart
        // is posted that first clears alpha and translation, so the circle reappears from its
        // resting point. Power save mode ends the loop.
        popupWidgetCircleMovementSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isAdded()) {
                    getView().post(new ResumedRunnable() {
                        @Override
                        public void doRun() {
                            // Restart the circle movement from its initial state unless in power save mode.
                            if(!powerManager.isPowerSaveMode()) {
                                popupWidgetCircle.setAlpha(0.0F);
                                popupWidgetCircle.setTranslationY(0.0F);
                                popupWidgetCircleMovementSet.start();
                            }
                        }
                    });
                }
            }
        });

        final AnimatorSet finalAnimation = new AnimatorSet();
        finalAnimation.playSequentially(titleDetailSet, popupWidgetAlpha, popupWidgetCircleMovementSet);

        return finalAnimation;
    }

    @Override
    public Animator createEnterAnimator() {
        // All three builders run here at once, so every view of every stage is set to alpha 0 and
        // VISIBLE before the first stage animates.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(createWelcomeAnimator(), createEmptySpaceAnimator(),
                createPopupWidgetAnimator());

        return animatorSet;
    }

    /**
     * Sized with title_size times the font-scale factor, the same as the stage titles.
     */
    public Animator createWelcomeAnimator() {
        // Show the welcome text
        View welcomeText = getView().findViewById(R.id.text_welcome);
        welcomeText.setAlpha(0.f);
        welcomeText.setVisibility(View.VISIBLE);

        ((TextView) welcomeText).setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.title_size) * FontScale.getFontScaleInverse());

        return ObjectAnimator.ofFloat(welcomeText, "alpha", 0.0f, 1.0f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIconRect = getArguments().getParcelable("ARG_ICON_RECT");
            mEmptySpaceRect = getArguments().getParcelable("ARG_EMPTY_SPACE_RECT");
        }

        // The loop restarts call isPowerSaveMode on this, so it must be set before the enter
        // animator runs; getActivity is available during onCreate.
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.page_overlay_welcome, container, false);

        final ImageView popupWidget = (ImageView) rootView.findViewById(R.id.popup_widget);
        final View emptySpaceContainer = rootView.findViewById(R.id.empty_space_circle_container);

        popupWidget.setImageResource(R.drawable.calendar_overlay);

        // Width, height and left margin come straight from the Rect and don't depend on layout, so
        // they are set before the first pass.
        ViewGroup.MarginLayoutParams emptySpaceCircleLayoutParams = (ViewGroup.MarginLayoutParams) emptySpaceContainer.getLayoutParams();
        emptySpaceCircleLayoutParams.width = mEmptySpaceRect.width();
        emptySpaceCircleLayoutParams.height = mEmptySpaceRect.height();
        emptySpaceCircleLayoutParams.leftMargin = mEmptySpaceRect.left;
        emptySpaceContainer.setLayoutParams(emptySpaceCircleLayoutParams);

        // The bottom margins need the root's laid-out bottom, which is known only after the first
        // layout pass. The listener removes itself first, so the layout triggered by
        // setLayoutParams does not run it again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ViewGroup.MarginLayoutParams emptySpaceCircleLayoutParams = (ViewGroup.MarginLayoutParams) emptySpaceContainer.getLayoutParams();
                // The margin is the gap between the Rect's bottom and the root's bottom. For a
                // root bottom of 2000 and a Rect bottom of 1800, it is 200 px.
                emptySpaceCircleLayoutParams.bottomMargin = rootView.getBottom() - mEmptySpaceRect.bottom;
                emptySpaceContainer.setLayoutParams(emptySpaceCircleLayoutParams);

                ViewGroup.MarginLayoutParams popupLayoutParams = (ViewGroup.MarginLayoutParams) popupWidget.getLayoutParams();
                popupLayoutParams.width = mIconRect.width();
                popupLayoutParams.height = mIconRect.height();
                popupLayoutParams.leftMargin = mIconRect.left;
                popupLayoutParams.bottomMargin = rootView.getBottom() - mIconRect.bottom;
                popupWidget.setLayoutParams(popupLayoutParams);
            }
        });

        return rootView;
    }

}
