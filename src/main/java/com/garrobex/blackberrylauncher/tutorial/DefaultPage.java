package com.garrobex.blackberrylauncher.tutorial;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.util.FontScale;

/**
 * Last page of the desktop tutorial on devices without keyboard shortcuts: a title and a detail
 * text. The text layout and its fade are shared with ShortcutsPage and LastPage.
 */
public class DefaultPage extends OnboardingPage {

    public static DefaultPage newInstance() {
        return new DefaultPage();
    }

    /**
     * Inflates the given layout and sets the title and detail texts (0 keeps the layout's text).
     */
    static View createTextView(LayoutInflater inflater, ViewGroup container, int layout, int title, int detail) {
        View rootView = inflater.inflate(layout, container, false);
        if (title != 0) {
            ((TextView) rootView.findViewById(R.id.text_page_title)).setText(title);
        }
        if (detail != 0) {
            ((TextView) rootView.findViewById(R.id.text_page_detail)).setText(detail);
        }
        return rootView;
    }

    /**
     * Fades in the title and detail texts together, then the other given views together. A page
     * shown before (previouslyCreated) runs from 1 to 1, so nothing flickers.
     */
    static Animator createTextAnimator(View rootView, boolean previouslyCreated, int... otherViewIds) {
        TextView title = (TextView) rootView.findViewById(R.id.text_page_title);
        TextView detail = (TextView) rootView.findViewById(R.id.text_page_detail);
        float scaleFactor = FontScale.getFontScaleInverse();
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, rootView.getResources().getInteger(R.integer.title_size) * scaleFactor);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, rootView.getResources().getInteger(R.integer.paragraph_size) * scaleFactor);

        AnimatorSet textSet = new AnimatorSet();
        textSet.playTogether(createFadeIn(title, previouslyCreated), createFadeIn(detail, previouslyCreated));

        AnimatorSet otherSet = new AnimatorSet();
        Animator[] others = new Animator[otherViewIds.length];
        for (int i = 0; i < otherViewIds.length; i++) {
            others[i] = createFadeIn(rootView.findViewById(otherViewIds[i]), previouslyCreated);
        }
        otherSet.playTogether(others);

        AnimatorSet sequence = new AnimatorSet();
        sequence.playSequentially(textSet, otherSet);
        return sequence;
    }

    private static Animator createFadeIn(View view, boolean previouslyCreated) {
        view.setVisibility(View.VISIBLE);
        if (!previouslyCreated) {
            view.setAlpha(0f);
        }
        return ObjectAnimator.ofFloat(view, "alpha", previouslyCreated ? 1f : 0f, 1f);
    }

    @Override
    public Animator createEnterAnimator() {
        return createTextAnimator(getView(), previouslyCreated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createTextView(inflater, container, R.layout.page_overlay_text,
                R.string.tutorial_default_title, R.string.tutorial_default_detail);
    }
}
