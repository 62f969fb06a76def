/*
 * Middle tutorial page whose view and enter animation come wholly from DefaultPage's shared
 * helpers, using the plain text layout.
 */
package com.garrobex.blackberrylauncher.tutorial;

import android.animation.Animator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.R;

/**
 * Middle page of the multi-page keyboard onboarding: how keyboard shortcuts are used.
 */
public class ShortcutsPage extends OnboardingPage {

    public static ShortcutsPage newInstance() {
        return new ShortcutsPage();
    }

    @Override
    public Animator createEnterAnimator() {
        // No extra view ids are passed, so the second step after the title and detail fade is an
        // empty set.
        return DefaultPage.createTextAnimator(getView(), previouslyCreated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return DefaultPage.createTextView(inflater, container, R.layout.page_overlay_text,
                R.string.onboarding_shortcuts_title, R.string.tutorial_shortcuts_usage_hint);
    }
}
