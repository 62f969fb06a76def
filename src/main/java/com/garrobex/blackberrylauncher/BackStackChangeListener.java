/*
 * Keeps each fragment's visibility in step with the fragment back stack. On every back-stack
 * change, onBackStackChanged looks up each entry's fragment by the entry's name and treats the
 * last entry as the top one. The top fragment is made visible and gets accessibility focus.
 * syncVisibility handles every other entry, and the desktop fragment too. Under an opaque top, a
 * visible fragment is hidden, right away or once the top's enter transition ends. Under a
 * see-through top, it stays visible but is marked for refresh.
 */
package com.garrobex.blackberrylauncher;

import android.app.FragmentManager;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener that updates the visibility of fragments when the back stack changes.
 */
public class BackStackChangeListener
      implements FragmentManager.OnBackStackChangedListener {

  private FragmentManager fragmentManager;
  /**
   * Fragments waiting for the current top fragment's transition to end. A fresh list is made on
   * each back-stack change.
   */
  private List<BaseLazyFragment> hideAfterTransition = new ArrayList<>();

  public BackStackChangeListener(FragmentManager fm) {
    fragmentManager = fm;
  }

  /**
   * Only fragments that are visible now are touched; a fragment that is already hidden is left as
   * it is.
   */
  private void syncVisibility(final BaseLazyFragment fragment, final
                              BaseLazyFragment topFragment) {
    if (fragment.getUserVisibleHint()) {
      if (topFragment.isOpaque()) {
        if (topFragment.getEnterTransition() != null) {
          // Hide this fragment once the top fragment reports back.
          final List<BaseLazyFragment> toHide = hideAfterTransition;
          // The local copy pins the list of this pass, so a callback set earlier still hides its
          // own fragments after the field has been replaced.
          toHide.add(fragment);
          topFragment.setCallback(new BaseLazyFragment.Callback() {
            @Override
            public void onTransitionDone() {
              for (BaseLazyFragment f : toHide) {
                f.setUserVisibleHint(false);
              }
            }
          });
        } else {
          fragment.setUserVisibleHint(false);
        }
      } else {
        // Mark this fragment to be refreshed.
        fragment.setShouldRefresh(true);
      }
    }
  }

  @Override
  public void onBackStackChanged() {
    final int count = fragmentManager.getBackStackEntryCount();
    hideAfterTransition = new ArrayList<>();
    BaseLazyFragment topFrag = null;
    if (count > 0) {
      topFrag = (BaseLazyFragment) fragmentManager.findFragmentByTag(
          fragmentManager.getBackStackEntryAt(count - 1).getName());
    }
    for (int i = 0; i < count; i++) {
      final FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(i);
      BaseLazyFragment fragment = (BaseLazyFragment) fragmentManager.findFragmentByTag(
          backEntry.getName());

      // Identity comparison: only the fragment behind the last back-stack entry counts as the top.
      if (fragment == topFrag) {
        fragment.setUserVisibleHint(true);
        fragment.setShouldRefresh(false);

        final View fragView = fragment.getView();
        if (fragView != null) {
          // Move accessibility focus to the new top fragment.
          fragView.performAccessibilityAction(
              AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
      } else {
        syncVisibility(fragment, topFrag);
      }
    }

    // See if the desktop fragment is present.
    DesktopFragment desktopFragment = (DesktopFragment) fragmentManager.findFragmentByTag(DesktopFragment.TAG);
    if (desktopFragment != null) {
      // With an empty back stack the desktop is the top view and is always made visible.
      if (count == 0) {
        desktopFragment.setUserVisibleHint(true);
      } else {
        syncVisibility(desktopFragment, topFrag);
      }
    }
  }
}
