package com.garrobex.blackberrylauncher.tutorial;

import android.animation.Animator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.R;

/**
 * Last page of the multi-page keyboard onboarding. Its buttons open the keyboard shortcut
 * settings or the convenience key settings through the hosting OnboardingOverlayFragment, which
 * is kept as the target fragment so it survives recreation.
 */
public class LastPage extends OnboardingPage {

    public static LastPage newInstance(OnboardingOverlayFragment host) {
        LastPage fragment = new LastPage();
        fragment.setTargetFragment(host, 0);
        return fragment;
    }

    @Override
    public Animator createEnterAnimator() {
        return DefaultPage.createTextAnimator(getView(), previouslyCreated,
                R.id.button_keyboard_shortcuts, R.id.button_custom_key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = DefaultPage.createTextView(inflater, container, R.layout.page_overlay_last, 0, 0);

        rootView.findViewById(R.id.button_keyboard_shortcuts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnboardingOverlayFragment) getTargetFragment()).openKeyboardShortcutSettings();
            }
        });
        rootView.findViewById(R.id.button_custom_key).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnboardingOverlayFragment) getTargetFragment()).openCustomKeySettings();
            }
        });
        return rootView;
    }
}
