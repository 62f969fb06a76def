package com.garrobex.blackberrylauncher.tutorial;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.R;

/**
 * Tutorial page that points at the getting started item of the desktop (or the cell
 * TutorialOverlayFragment found instead). Same layout and animation as AllAppsPage.
 */
public class DesktopPage extends OnboardingPage {

    public static DesktopPage newInstance(Bitmap screenBitmap, Rect iconRect) {
        DesktopPage fragment = new DesktopPage();
        fragment.setArguments(AllAppsPage.createArguments(screenBitmap, iconRect));
        return fragment;
    }

    @Override
    public Animator createEnterAnimator() {
        return AllAppsPage.createHighlightAnimator(getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return AllAppsPage.createHighlightView(inflater, container, getArguments(),
                R.string.tutorial_desktop_title, R.string.tutorial_desktop_detail);
    }
}
