/*
 * Opens the launcher's search, app-list, folder and shortcut popups as fragments inside the popup
 * container, each animated outward from the on-screen bounds of the view that was tapped. Each
 * method takes the source rectangle from the source view, creates the fragment, and builds enter
 * and return transitions. Most of these transitions run their own motion together with, or
 * followed by, a colour change of the popup container's background to dim or undim what lies
 * behind it. The transitions are set on the fragment before LauncherUtils.commitFragment places it
 * in R.id.popup_container under a tag. The three holder-based methods also clear the tapped view's
 * pressed look on the next frame, so the highlight does not stay visible under the popup.
 */
package com.garrobex.blackberrylauncher.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.transition.Fade;
import android.transition.TransitionValues;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.garrobex.blackberrylauncher.AvailableItemsFragment;
import com.garrobex.blackberrylauncher.DragController;
import com.garrobex.blackberrylauncher.FolderFragment;
import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.LayerTransitionListener;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.RevealTransition;
import com.garrobex.blackberrylauncher.SearchFragment;
import com.garrobex.blackberrylauncher.ShortcutPopupFragment;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter.ViewableHolder;
import com.garrobex.common.LauncherApplication;

/**
 * Helpers that open launcher popups with their reveal transitions.
 */
public class PopupTransitions {

    /**
     * helper method for showing the SearchFragment with the associated RevealTransitions.
     *
     * @param source the view that will launch the SearchFragment
     */
    public static void showSearchPopup(final View source, FragmentManager manager) {
        final SearchFragment fragment = SearchFragment.newInstance(null);
        Rect srcRect = new Rect();
        // Window-relative visible bounds of the source view; the reveal animation starts from this
        // rectangle, so an offscreen source yields an empty rect.
        source.getGlobalVisibleRect(srcRect);
        View root = source.getRootView();
        final View popupContainer = root.findViewById(R.id.popup_container);

        // Resolved once here and captured by the anonymous transition below, so the colour is not
        // looked up again when the animation starts.
        int color_on = android.support.v4.content.ContextCompat.getColor(LauncherApplication.getAppContext(), R.color.dim_on_color);
        final RevealTransition enterTransition = new RevealTransition(srcRect, 0, R.id.fragment_search, R.id.search_result) {
            @Override
            public Animator onAppear(final ViewGroup sceneRoot, final View view, final TransitionValues startValues, final TransitionValues endValues) {
                // The reveal and the dimming start together, but the dim waits 100 ms and then
                // runs for 300 ms, so it finishes at 400 ms whatever the reveal's own length.
                Animator reveal = super.onAppear(sceneRoot, view, startValues, endValues);
                Animator dim_on = AnimatorHelper.animateBackgroundColor(popupContainer, color_on);
                dim_on.setStartDelay(100);
                dim_on.setDuration(300);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(reveal, dim_on);
                return set;
            }
        };
        // The exit reuses the same rectangle with no colour animation, so leaving the search popup
        // does not animate the dim colour back.
        final RevealTransition returnTransition = new RevealTransition(srcRect, 0, R.id.fragment_search, R.id.search_result);

        fragment.setEnterTransition(enterTransition);
        fragment.setReturnTransition(returnTransition);
        LauncherUtils.commitFragment(manager, fragment, SearchFragment.TAG, R.id.popup_container);
    }

    /**
     * helper method for showing the AvailableItemsFragment with the associated RevealTransitions.
     *
     * @param holder holder of the view that will launch the AvailableItemsFragment
     */
    public static void showAppsPopup(final ViewableHolder holder, FragmentManager manager, final String name) {
        final View root = holder.itemView.getRootView();
        final View popupContainer = root.findViewById(R.id.popup_container);
        final View desktopContainer = root.findViewById(R.id.desktop_container);

        final int color_on = android.support.v4.content.ContextCompat.getColor(LauncherApplication.getAppContext(), R.color.dim_on_color);
        final int color_off = android.support.v4.content.ContextCompat.getColor(LauncherApplication.getAppContext(), R.color.dim_off_color);

        Rect srcRect = new Rect();
        // The holder fills srcRect with the item's bounds; both transitions and the radius below
        // share this one rectangle.
        holder.measureHitRect(srcRect);
        final AvailableItemsFragment fragment = AvailableItemsFragment.newInstance(name);

        final Resources res = holder.itemView.getContext().getResources();
        // The starting radius is half the icon size, so the reveal begins as a circle about the
        // icon's size, e.g. a 96 px icon gives 48.
        final int radius = res.getDimensionPixelSize(R.dimen.all_apps_icon_size) / 2;

        final View itemView = holder.itemView;
        // A zero delay on the Choreographer runs this on the next frame;
        // jumpDrawablesToCurrentState skips the pressed-to-normal state animation so the highlight
        // vanishes at once.
        Choreographer.getInstance().postFrameCallbackDelayed(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // clear pressed state on next frame
                itemView.setPressed(false);
                itemView.jumpDrawablesToCurrentState();
            }
        }, 0);

        final RevealTransition enterTransition = new RevealTransition(
                srcRect, radius, R.id.fragment_available_items, R.id.available_items_pager) {
            @Override
            public Animator onAppear(final ViewGroup sceneRoot, final View view, final TransitionValues startValues, final TransitionValues endValues) {
                Animator grow = super.onAppear(sceneRoot, view, startValues, endValues);
                // With no animator from the reveal, null is returned so the transition runs
                // nothing instead of only the fade.
                if (grow == null) {
                    return null;
                }
                Animator fade = AnimatorHelper.animateBackgroundColor(popupContainer, color_on);
                // playSequentially starts the fade only after the grow ends, then it waits another
                // 1000 ms and takes 1000 ms, so the dim completes about two seconds after the
                // reveal.
                fade.setStartDelay(1000);
                fade.setDuration(1000);
                AnimatorSet set = new AnimatorSet();
                set.playSequentially(grow, fade);
                return set;
            }
        };
        // The same listener type is attached to both the enter and the return transitions, on the
        // desktop container.
        enterTransition.addListener(new LayerTransitionListener(desktopContainer));

        final RevealTransition returnTransition = new RevealTransition(
                srcRect, radius, R.id.fragment_available_items, R.id.available_items_pager) {
            @Override
            public Animator onAppear(final ViewGroup sceneRoot, final View view, final TransitionValues startValues, final TransitionValues endValues) {
                Animator shrink = super.onAppear(sceneRoot, view, startValues, endValues);
                if (shrink == null) {
                    return null;
                }
                // The fade for this transition goes to the off colour, undoing the dim applied on
                // entry.
                final Animator fade = AnimatorHelper.animateBackgroundColor(popupContainer, color_off);
                fade.setStartDelay(1000);
                fade.setDuration(1000);
                final AnimatorSet set = new AnimatorSet();
                set.playSequentially(shrink, fade);
                return set;
            }
        };
        returnTransition.addListener(new LayerTransitionListener(desktopContainer));

        fragment.setEnterTransition(enterTransition);
        fragment.setReturnTransition(returnTransition);
        // Registered under SOURCE_TAG rather than a TAG constant, unlike the other popups.
        LauncherUtils.commitFragment(manager, fragment, AvailableItemsFragment.SOURCE_TAG, R.id.popup_container);
    }

    /**
     * helper method for showing the Folder popup with the associated RevealTransitions.
     *
     * @param holder  holder of the folder view
     * @param item    folder to open
     * @param manager fragment manager
     */
    public static void showFolderPopup(final ViewableHolder holder, final LauncherItem item, FragmentManager manager) {
        final View root = holder.itemView.getRootView();
        final View desktopContainer = root.findViewById(R.id.desktop_container);
        final View popupContainer = root.findViewById(R.id.popup_container);
        final Context context = LauncherApplication.getAppContext();

        final int color_on = android.support.v4.content.ContextCompat.getColor(context, R.color.dim_on_color);
        final int color_off = android.support.v4.content.ContextCompat.getColor(context, R.color.dim_off_color);

        Rect srcRect = new Rect();
        holder.measureHitRect(srcRect);
        // The folder is anchored at the horizontal centre and the top edge of the source rect,
        // e.g. left 100, width 80, top 300 gives the point (140, 300).
        final FolderFragment fragment = FolderFragment.newInstance(item.getId(), srcRect.left + (srcRect.width() / 2), srcRect.top);

        final RevealTransition enterTransition = new RevealTransition(srcRect, 0, R.id.folder_layout, R.id.folder_content) {

            @Override
            public Animator onAppear(final ViewGroup sceneRoot, final View view, final TransitionValues startValues, final TransitionValues endValues) {
                final Animator fly = super.onAppear(sceneRoot, view, startValues, endValues);
                final Animator dim_on = AnimatorHelper.animateBackgroundColor(popupContainer, color_on);
                // A DecelerateInterpolator with factor 1.5 eases out more strongly than the
                // default 1.0; over 220 ms the dim keeps pace with the folder's motion.
                dim_on.setInterpolator(new DecelerateInterpolator(1.5f));
                dim_on.setDuration(220);

                final AnimatorSet set = new AnimatorSet();
                set.playTogether(fly, dim_on);
                return set;
            }
        };

        final View itemView = holder.itemView;
        Choreographer.getInstance().postFrameCallbackDelayed(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // clear pressed state on next frame
                itemView.setPressed(false);
                itemView.jumpDrawablesToCurrentState();
            }
        }, 0);

        enterTransition.addListener(new LayerTransitionListener(desktopContainer));

        // The exit is a Fade rather than a reveal, with a background change played alongside the
        // fade in onDisappear.
        final Fade returnTransition = new Fade() {
            @Override
            public Animator onDisappear(final ViewGroup sceneRoot, final View view, final TransitionValues startValues, final TransitionValues endValues) {
                Animator fly = super.onDisappear(sceneRoot, view, startValues, endValues);

                Animator swap;
                // In drag state 0 the container just fades to the off colour; in any other state
                // its background is crossfaded with the desktop container's instead.
                if (DragController.getInstance().isState(0)) {
                    // fading to dim_off state
                    swap = AnimatorHelper.animateBackgroundColor(popupContainer, color_off);
                } else {
                    swap = AnimatorHelper.crossfadeBackgrounds(popupContainer, desktopContainer);
                }
                // Same curve and 220 ms as the entry dim, so closing mirrors opening in timing.
                swap.setInterpolator(new DecelerateInterpolator(1.5f));
                swap.setDuration(220);
                final AnimatorSet set = new AnimatorSet();
                set.playTogether(fly, swap);
                return set;
            }
        };
        returnTransition.addListener(new LayerTransitionListener(desktopContainer));

        fragment.setEnterTransition(enterTransition);
        fragment.setReturnTransition(returnTransition);

        // Enter and return transitions are both set above before this commit.
        LauncherUtils.commitFragment(manager, fragment, FolderFragment.TAG, R.id.popup_container);
    }

    /**
     * helper method for showing the ShortcutPopupFragment with the associated RevealTransitions.
     *
     * @param holder      holder of the source shortcut view.
     * @param item        item the popup is shown for
     * @param manager FragmentManager
     */
    public static void showShortcutPopup(final ViewableHolder holder, final LauncherItem item, FragmentManager manager) {
        final View root = holder.itemView.getRootView();
        final View desktopContainer = root.findViewById(R.id.desktop_container);
        final View popupContainer = root.findViewById(R.id.popup_container);
        final Context context = LauncherApplication.getAppContext();

        final int color_on = android.support.v4.content.ContextCompat.getColor(context, R.color.dim_on_color);
        final int color_off = android.support.v4.content.ContextCompat.getColor(context, R.color.dim_off_color);

        Rect srcRect = new Rect();
        // Measured before the checks below, though the rect is only used if the popup is actually
        // shown.
        holder.measureHitRect(srcRect);

        // no popup for shortcut actions, intents without the launcher category,
        // or shortcuts of the launcher's own (or an empty) package
        if (item.getItemType() == 0) {
            // For item type 0 the item is treated as a Shortcut and filtered below; items of any
            // other type skip these checks and always get a popup.
            final Shortcut shortcut = (Shortcut) item;
            final Intent intent = shortcut.getIntent();

            final String packageName = shortcut.getPackageName();
            // The launcher's own package and the empty string; a match on either returns with no
            // popup.
            final String packageNames[] = {"com.garrobex.blackberrylauncher", ""};
            // A null intent skips the intent checks, leaving only the package checks to decide.
            if (intent != null) {
                boolean isShortcutAction = intent.getStringExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE") != null;
                boolean isLauncherIntent = intent.hasCategory(Intent.CATEGORY_LAUNCHER);
                // Returning here creates no fragment and posts no frame callback, so the pressed
                // state is left as it is.
                if (isShortcutAction || !isLauncherIntent) {
                    return;
                }
            }
            for (String check : packageNames) {
                if (packageName.equals(check)) {
                    return;
                }
            }
        }

        // measure the item view to pass its size to the popup
        holder.itemView.measure(0, 0);

        // The popup receives the anchor point (centre x, top y) and the item's size; measure(0, 0)
        // above uses an UNSPECIFIED spec of size 0, so the measured size is the view's own
        // preferred size.
        final ShortcutPopupFragment fragment = ShortcutPopupFragment.newInstance(item.getId(),
                srcRect.left + (srcRect.width() / 2), srcRect.top,
                holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());

        final RevealTransition enterTransition = new RevealTransition(srcRect, 0, R.id.popup_layout, R.id.popup_content) {
            @Override
            public Animator onAppear(final ViewGroup sceneRoot, final View view, final TransitionValues startValues, final TransitionValues endValues) {
                final Animator fly = super.onAppear(sceneRoot, view, startValues, endValues);
                // The dim runs alongside the popup motion for 220 ms with the same decelerate
                // curve as the folder popup.
                final Animator dim_on = AnimatorHelper.animateBackgroundColor(popupContainer, color_on);
                dim_on.setInterpolator(new DecelerateInterpolator(1.5f));
                dim_on.setDuration(220);

                final AnimatorSet set = new AnimatorSet();
                set.playTogether(fly, dim_on);
                return set;
            }
        };

        final View itemView = holder.itemView;
        Choreographer.getInstance().postFrameCallbackDelayed(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // clear pressed state on next frame
                itemView.setPressed(false);
                itemView.jumpDrawablesToCurrentState();
            }
        }, 0);

        // Only an enter transition is set here: no return transition and no listener on the
        // desktop container, unlike the folder popup.
        fragment.setEnterTransition(enterTransition);

        // Committed only after the type and package checks above have passed.
        LauncherUtils.commitFragment(manager, fragment, ShortcutPopupFragment.TAG, R.id.popup_container);
    }
}
