/*
 * Runs an onboarding flow of one or three pages inside the hosting onboarding activity and drives
 * its two bottom buttons. onCreate either reuses the page already in the container after
 * recreation or adds a new shortcut page. On multi-page devices it also builds a three-entry page
 * list and works out pageIndex from the restored page's type. Button clicks change pageIndex and
 * call showPage, which swaps the fragment, listens for it again and restyles the buttons;
 * onPageReady then enables the buttons and plays the page's enter animation followed by the button
 * fades. Unless a settings screen was opened, onPause schedules an alarm.
 */
package com.garrobex.blackberrylauncher.tutorial;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garrobex.blackberrylauncher.BaseLazyFragment;
import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.KeyboardShortcutsSettingsActivity;
import com.garrobex.shortcuts.util.ShortcutIntents;

import java.util.ArrayList;

public class OnboardingOverlayFragment extends BaseLazyFragment implements OnboardingPage.PageListener {

    /**
     * Action of the implicit intent started by openCustomKeySettings.
     */
    private static String SHOW_CUSTOM_KEY_SETTINGS_ACTION = "com.garrobex.settings.SHOW_CUSTOM_KEY_SETTINGS";
    /**
     * Index of the third and final entry in pages; updateButtons and the right-click listener
     * compare pageIndex with it.
     */
    private static int LAST_PAGE_INDEX = 2;

    private OnboardingPage activePage;
    private ArrayList<OnboardingPage> pages;

    private View.OnClickListener leftClickListener, rightClickListener;
    private Button leftButton, rightButton;

    private boolean multiPage;
    /**
     * Cleared by either settings opener; while true, onPause schedules the alarm and the last
     * page's right button reads "not now" instead of "ok".
     */
    private boolean showCoachmark = true;

    private int leftIconRes = 0;
    private int rightIconRes = 0;
    private int pageIndex = 0;

    /**
     * A page shown before (isPreviouslyCreated) gets a 1→1 animator, so its buttons appear at
     * once; a new page's buttons are made transparent and fade 0→1.
     */
    private Animator createFadeIn(Button button) {
        boolean autoStart = activePage.isPreviouslyCreated();
        float startAlpha = autoStart ? 1f : 0f;
        button.setVisibility(View.VISIBLE);
        if (!autoStart) {
            button.setAlpha(0f);
        }
        return ObjectAnimator.ofFloat(button, "alpha", startAlpha, 1f);
    }

    private void finishOnboarding() {
        // Assumes the host is UniversalOnboardingActivity; completeOnboarding is called before the
        // activity finishes.
        UniversalOnboardingActivity overlayActivity = ((UniversalOnboardingActivity) getActivity());
        overlayActivity.completeOnboarding();
        overlayActivity.finish();
    }

    private void updateButtons() {

        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();

        // Update the bottom margin on the button based on whether the device has nav bar.
        int marginResId = LauncherUtils.hasNavigationBar(getActivity()) ?
                R.dimen.help_overlay_bottom_margin_nav_bar :
                R.dimen.help_overlay_bottom_margin_no_nav_bar;
        int margin = (int) getResources().getDimension(marginResId);
        leftParams.setMargins(leftParams.leftMargin, leftParams.topMargin, leftParams.rightMargin, margin);
        rightParams.setMargins(rightParams.leftMargin, rightParams.topMargin, rightParams.rightMargin, margin);

        // Single-page mode keeps the layout's own text and backgrounds; only the bottom margins
        // above change.
        if (multiPage) {

            // Side length of the square arrow buttons; text buttons wrap their content instead.
            int width = (int) getResources().getDimension(R.dimen.help_overlay_arrow_button);

            // Reset on every call so a side with no arrow keeps resource 0, and
            // setBackgroundResource(0) below removes the arrow left by the previous page. Example:
            // going back from page 1 to page 0 clears the left back arrow and shows "Skip".
            leftIconRes = 0;
            rightIconRes = 0;

            if (pageIndex == 0) { // First page navigation
                leftButton.setText(R.string.skip);
                rightIconRes = R.drawable.ic_arrow_forward_white_36dp;
                leftParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                leftParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rightParams.width = width;
                rightParams.height = width;
            } else if (pageIndex == LAST_PAGE_INDEX) { // Last page navigation
                leftIconRes = R.drawable.ic_arrow_back_white_36dp;
                rightButton.setText(showCoachmark ? R.string.not_now : R.string.ok);
                leftParams.width = width;
                leftParams.height = width;
                rightParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                rightParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else { // Middle pager navigation
                leftIconRes = R.drawable.ic_arrow_back_white_36dp;
                rightIconRes = R.drawable.ic_arrow_forward_white_36dp;
                leftParams.width = width;
                leftParams.height = width;
                rightParams.width = width;
                rightParams.height = width;
            }

            int color = getResources().getColor(R.color.overlay_yellow);

            // Text is cleared only when an arrow is drawn, and the arrow background is tinted with
            // the overlay yellow.
            if (leftIconRes != 0) {
                leftButton.setText("");
                leftButton.setBackgroundTintList(ColorStateList.valueOf(color));
            }
            leftButton.setBackgroundResource(leftIconRes);

            if (rightIconRes != 0) {
                rightButton.setText("");
                rightButton.setBackgroundTintList(ColorStateList.valueOf(color));
            }
            rightButton.setBackgroundResource(rightIconRes);
        }
        // Setting the params again applies the changed margins and sizes to the layout.
        leftButton.setLayoutParams(leftParams);
        rightButton.setLayoutParams(rightParams);
    }

    private void showPage() {
        OnboardingPage oldPage = activePage;
        activePage = pages.get(pageIndex);
        // oldPage.getId() is the id of the container holding the old page, so the new page takes
        // its place.
        getFragmentManager().beginTransaction().replace(oldPage.getId(), activePage).commit();
        // registerListener is used instead of addListener: it clears the page's view flag, so
        // onPageReady waits for the new view. It also records whether the page was shown before,
        // which makes createFadeIn and onPageReady skip the fade and the delay.
        activePage.registerListener(this);

        updateButtons();
    }

    @Override
    public void loadContent() {
        leftButton.setOnClickListener(leftClickListener);
        rightButton.setOnClickListener(rightClickListener);
    }

    @Override
    public void releaseContent() {
        leftButton.setOnClickListener(null);
        rightButton.setOnClickListener(null);
    }

    public void openKeyboardShortcutSettings() {
        showCoachmark = false;
        Intent intent = new Intent(LauncherApplication.getAppContext(), KeyboardShortcutsSettingsActivity.class);
        ShortcutIntents.startActivitySafely(getActivity(), intent);
    }

    public void openCustomKeySettings() {
        showCoachmark = false;
        Intent intent = new Intent(SHOW_CUSTOM_KEY_SETTINGS_ACTION);
        ShortcutIntents.startActivitySafely(getActivity(), intent);
    }

    @Override
    public void onPageReady() {
        // Detached so later view creations don't call back until showPage registers again.
        activePage.removeListener(this);
        leftButton.setEnabled(true);
        rightButton.setEnabled(true);

        AnimatorSet start = new AnimatorSet();
        start.playSequentially(activePage.createEnterAnimator(), createFadeIn(leftButton), createFadeIn(rightButton));
        // The 300 ms delay applies only when a page is shown for the first time.
        if (!activePage.isPreviouslyCreated()) {
            start.setStartDelay(300);
        }
        start.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        multiPage = LauncherUtils.isSpecialEcidDevice();

        // After recreation the container already holds a page, so it is reused rather than adding
        // a second one.
        activePage = (OnboardingPage) getFragmentManager().findFragmentById(R.id.overlay_on_boarding_page_container);
        boolean restored = activePage != null;
        if (!restored) {
            activePage = ShortcutOverlayFragment.newInstance();
        }
        if (multiPage) {
            pages = new ArrayList<>();
            // When restoring, index 0 gets a fresh shortcut page; indexes 1 and 2 are always new
            // instances.
            pages.add(restored ? ShortcutOverlayFragment.newInstance() : activePage);
            pages.add(ShortcutsPage.newInstance());
            pages.add(LastPage.newInstance(this));
            if (restored) {
                // Maps the restored page's type to its position: LastPage → 2, ShortcutsPage → 1,
                // anything else → 0.
                pageIndex = activePage instanceof LastPage ? 2 : activePage instanceof ShortcutsPage ? 1 : 0;
            }
        }
        if (!restored) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.overlay_on_boarding_page_container, activePage, "ACTIVE_PAGE")
                    .commit();
        }
        // If the page's view already exists, addListener calls onPageReady at once; otherwise the
        // call waits for onViewCreated.
        activePage.addListener(this);

        leftClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back one page, or finishes when on the first page ("Skip") or in
                // single-page mode.
                if (multiPage && pageIndex > 0) {
                    pageIndex--;
                    showPage();
                } else {
                    finishOnboarding();
                }
            }
        };

        rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Single-page mode opens keyboard shortcut settings, which also clears
                // showCoachmark, and then finishes.
                if (!multiPage) {
                    openKeyboardShortcutSettings();
                    finishOnboarding();
                } else {
                    if (pageIndex < LAST_PAGE_INDEX) {
                        pageIndex++;
                        showPage();
                    } else {
                        finishOnboarding();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_onboarding_overlay, container, false);
        leftButton = (Button) layout.findViewById(R.id.button_left);
        rightButton = (Button) layout.findViewById(R.id.button_right);

        // The buttons stay disabled until the first page reports ready in onPageReady.
        leftButton.setEnabled(false);
        rightButton.setEnabled(false);

        updateButtons();
        loadContent();

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (activePage != null) {
            activePage.removeListener(this);
        }
        releaseContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The alarm is scheduled only if neither settings screen was opened.
        if (showCoachmark) {
            LauncherPreferences launcherPreferences = LauncherPreferences.getInstance(LauncherApplication.getAppContext());
            LauncherUtils.scheduleAlarm(LauncherApplication.getAppContext(), "universal_coachmark", 1337, launcherPreferences.getUniversalCoachmarkDate());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run again so the margins and the last-page label reflect changes made while paused, such
        // as showCoachmark being cleared by a settings visit.
        updateButtons();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
