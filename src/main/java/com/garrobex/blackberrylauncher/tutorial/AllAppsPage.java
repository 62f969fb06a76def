package com.garrobex.blackberrylauncher.tutorial;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.util.FontScale;

/**
 * Tutorial page that points at the all apps icon of the dock. newInstance takes a picture of the
 * icon and its rect on screen; the picture is drawn over the icon with a circle behind it. The
 * layout and the animation are shared with DesktopPage.
 */
public class AllAppsPage extends OnboardingPage {

    public static AllAppsPage newInstance(Bitmap screenBitmap, Rect iconRect) {
        AllAppsPage fragment = new AllAppsPage();
        fragment.setArguments(createArguments(screenBitmap, iconRect));
        return fragment;
    }

    static Bundle createArguments(Bitmap screenBitmap, Rect iconRect) {
        Bundle args = new Bundle();
        args.putParcelable("ARG_SCREEN_BITMAP", screenBitmap);
        args.putParcelable("ARG_ICON_RECT", iconRect);
        return args;
    }

    /**
     * Inflates the highlight layout with the given texts, shows the picture and, once the root is
     * laid out, places it over the rect. The bottom margin needs the root's bottom edge, as in
     * WelcomeOverlayFragment.
     */
    static View createHighlightView(LayoutInflater inflater, ViewGroup container, Bundle args, int title, int detail) {
        final View rootView = inflater.inflate(R.layout.page_overlay_highlight, container, false);
        final View highlight = rootView.findViewById(R.id.highlight_container);
        final Rect iconRect = args.getParcelable("ARG_ICON_RECT");

        ((TextView) rootView.findViewById(R.id.text_highlight_title)).setText(title);
        ((TextView) rootView.findViewById(R.id.text_highlight_detail)).setText(detail);
        ((ImageView) rootView.findViewById(R.id.highlight_icon)).setImageBitmap((Bitmap) args.getParcelable("ARG_SCREEN_BITMAP"));

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) highlight.getLayoutParams();
                params.width = iconRect.width();
                params.height = iconRect.height();
                params.leftMargin = iconRect.left;
                params.bottomMargin = rootView.getBottom() - iconRect.bottom;
                highlight.setLayoutParams(params);
            }
        });
        return rootView;
    }

    /**
     * Fades in the texts, then the picture and its circle, then pulses the circle once. The
     * animation ends, so the host's button fade that follows it runs.
     */
    static Animator createHighlightAnimator(View rootView) {
        TextView title = (TextView) rootView.findViewById(R.id.text_highlight_title);
        TextView detail = (TextView) rootView.findViewById(R.id.text_highlight_detail);
        View icon = rootView.findViewById(R.id.highlight_icon);
        View circle = rootView.findViewById(R.id.highlight_circle);

        float scaleFactor = FontScale.getFontScaleInverse();
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, rootView.getResources().getInteger(R.integer.title_size) * scaleFactor);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, rootView.getResources().getInteger(R.integer.paragraph_size) * scaleFactor);

        for (View view : new View[]{title, detail, icon, circle}) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }

        AnimatorSet textSet = new AnimatorSet();
        textSet.playTogether(ObjectAnimator.ofFloat(title, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(detail, "alpha", 0f, 1f));

        AnimatorSet iconSet = new AnimatorSet();
        iconSet.playTogether(ObjectAnimator.ofFloat(icon, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(circle, "alpha", 0f, 0.4f));

        AnimatorSet pulseSet = new AnimatorSet();
        pulseSet.playTogether(ObjectAnimator.ofFloat(circle, "scaleX", 1f, 1.5f, 1f),
                ObjectAnimator.ofFloat(circle, "scaleY", 1f, 1.5f, 1f));
        pulseSet.setDuration(900);

        AnimatorSet sequence = new AnimatorSet();
        sequence.playSequentially(textSet, iconSet, pulseSet);
        return sequence;
    }

    @Override
    public Animator createEnterAnimator() {
        return createHighlightAnimator(getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createHighlightView(inflater, container, getArguments(),
                R.string.tutorial_all_apps_title, R.string.tutorial_all_apps_detail);
    }
}
