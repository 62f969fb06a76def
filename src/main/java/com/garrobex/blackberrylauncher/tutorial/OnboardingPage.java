/*
 * Base class for tutorial pages that tell their listeners once the page view has been created, so
 * a host starts the page's enter animation only when the animated views exist. addListener
 * notifies at once if the view already exists. registerListener instead waits for the next
 * onViewCreated.
 */
package com.garrobex.blackberrylauncher.tutorial;

import android.animation.Animator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class OnboardingPage extends Fragment {

    protected List<PageListener> listeners = new ArrayList<>();

    public interface PageListener {
        void onPageReady();
    }

    private boolean viewCreated;
    protected boolean previouslyCreated;

    public void addListener(PageListener listener) {
        listeners.add(listener);
        if (viewCreated) {
            listener.onPageReady();
        }
    }

    public void removeListener(PageListener listener) {
        listeners.remove(listener);
    }

    public void registerListener(PageListener listener) {
        // Keeps the old flag for isPreviouslyCreated and clears viewCreated so the next
        // onViewCreated sends a notification.
        previouslyCreated = viewCreated;
        viewCreated = false;
        listeners.add(listener);
    }

    public boolean isPreviouslyCreated() {
        return previouslyCreated;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewCreated = true;
        // A copy, as a listener may remove itself when notified (OnboardingOverlayFragment does).
        for (PageListener listener : new ArrayList<>(listeners)) {
            listener.onPageReady();
        }
    }

    public abstract Animator createEnterAnimator();
}
