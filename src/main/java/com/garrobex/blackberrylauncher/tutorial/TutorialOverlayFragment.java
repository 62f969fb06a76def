/*
 * Runs the tutorial overlay as a chain of pages behind one "next" button. The chain goes welcome →
 * all-apps page (BlackBerry brand) or spark page → desktop page if a getting-started item exists →
 * shortcut settings page on soft-keyboard devices, otherwise a default page. When a page reports
 * ready, onPageReady works out whether the button can advance, plays the page animation and then
 * fades the button in. The click listener is attached only after that fade. A click either calls
 * advance, which swaps in the next page, or closes the overlay through MainActivity. gridRow and
 * gridCol carry the cell found by hasGettingStartedItem's scan over to findStartingCell.
 */
package com.garrobex.blackberrylauncher.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garrobex.blackberrylauncher.BaseLazyFragment;
import com.garrobex.blackberrylauncher.DesktopFragment;
import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.events.OverlayExitEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.IconUtils;

public class TutorialOverlayFragment extends BaseLazyFragment implements OnboardingPage.PageListener {

    private OnboardingPage activePage;
    private Button nextButton;
    /**
     * canAdvance picks between advancing and closing on click; animationFinished tells loadContent
     * whether the button fade is done.
     */
    private boolean canAdvance, animationFinished;

    private View.OnClickListener nextClickListener;

    /**
     * -1 means no cell has been recorded.
     */
    int gridRow = -1;
    int gridCol = -1;

    private View findStartingCell(DesktopFragment desktopFragment) {

        int col;
        int row;
        int cols = getResources().getInteger(R.integer.config_number_of_desktop_columns);
        int rows = getResources().getInteger(R.integer.config_number_of_desktop_rows);
        View screenView;

        // Uses the cell recorded by hasGettingStartedItem if there is one; otherwise tries the
        // configured getting-started cell.
        if (gridCol != -1 && gridRow != -1) {
            screenView = desktopFragment.getItemViewAt(gridCol, gridRow);
        } else {
            col = getResources().getInteger(R.integer.config_getting_started_cell_col);
            row = getResources().getInteger(R.integer.config_getting_started_cell_row);
            screenView = desktopFragment.getItemViewAt(col, row);

            if (screenView == null) {
                // Falls back to the first occupied cell, scanning rows from bottom to top and
                // columns left to right. With 4 rows the scan starts at (0,3). Returns null if the
                // desktop has no item views.
                row = rows - 1;
                search_loop:
                while (row >= 0) {
                    for (col = 0; col < cols; ++col) {
                        View cell = desktopFragment.getItemViewAt(col, row);
                        if (cell != null) {
                            screenView = cell;
                            break search_loop;
                        }
                    }
                    row--;
                }
            }
        }
        return screenView;
    }

    private void updateNextButton() {

        // Welcome can advance on BlackBerry brand or when notification-listener access is missing;
        // all-apps can advance on a BlackBerry soft-keyboard device or when the item exists;
        // desktop only on a BlackBerry soft-keyboard device. Any other page sets false.
        canAdvance = false;
        boolean isBlackBerryBrand = LauncherUtils.isBlackBerryBrand();
        boolean isSoftKeyboard = isBlackBerryBrand && LauncherUtils.isSoftKeyboardDevice();
        if (activePage instanceof WelcomeOverlayFragment) {
            canAdvance = isBlackBerryBrand || !LauncherUtils.hasNotificationListenerAccess(getActivity());
        } else if (activePage instanceof AllAppsPage) {
            // Non-short-circuit so the getting started search always runs and records its cell.
            canAdvance = isSoftKeyboard | hasGettingStartedItem();
        } else if (activePage instanceof DesktopPage) {
            canAdvance = isSoftKeyboard;
        }

        // A page that can't advance labels the button "OK", and clicking it closes the overlay.
        if (!canAdvance) {
            nextButton.setText(getString(android.R.string.ok));
        }

        nextButton.setEnabled(true);
    }

    private void advance() {

        // The next page depends on the current page type, brand, getting-started item and keyboard
        // type.
        if (activePage instanceof WelcomeOverlayFragment) {
            if (LauncherUtils.isBlackBerryBrand()) {
                activePage = createAllAppsPage();
            } else {
                activePage = createSparkPage();
            }
        } else if (activePage instanceof AllAppsPage) {

            if (hasGettingStartedItem()) {
                activePage = createDesktopPage();
            } else if (LauncherUtils.isSoftKeyboardDevice()) {
                activePage = createSettingsPage();
            } else {
                activePage = createDefaultPage();
            }

        } else if (activePage instanceof DesktopPage) {
            if (LauncherUtils.isSoftKeyboardDevice()) {
                activePage = createSettingsPage();
            } else {
                activePage = createDefaultPage();
            }
        }

        // activePage becomes null here only when createDesktopPage finds no cell to highlight.
        if (activePage == null) {

            if (!LauncherUtils.isBlackBerryBrand()) {
                OverlayExitEvent.send("ok_button");
            }

            ((MainActivity) getActivity()).closeTutorialOverlay();
            return;
        }

        activePage.setEnterTransition(new Fade());
        activePage.setExitTransition(new Fade());
        // The listener is added before the commit, so the new page's onViewCreated triggers
        // onPageReady.
        activePage.addListener(this);

        getFragmentManager().beginTransaction().replace(R.id.overlay_page_container, activePage, "ACTIVE_PAGE").commit();
        // Stays disabled until updateNextButton enables it for the new page.
        nextButton.setEnabled(false);
    }

    private Animator createButtonFadeIn() {
        nextButton.setAlpha(0f);
        nextButton.setVisibility(View.VISIBLE);
        // Removed while the fade runs so taps during it are ignored.
        nextButton.setOnClickListener(null);

        ObjectAnimator anim = ObjectAnimator.ofFloat(nextButton, "alpha", 0f, 1f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animationFinished = true;
                // The listener is attached only when isActive() reports true; otherwise
                // loadContent attaches it later, using animationFinished.
                if (isActive()) {
                    nextButton.setOnClickListener(nextClickListener);
                }
            }
        });

        return anim;
    }

    /**
     * The source is the configured empty cell relative to the desktop grid. The target is the same
     * size, centered horizontally, with its bottom 100 dp above the screen bottom. Example: col 2,
     * cellWidth 180 gives x 360..540; a screen 1080 px wide gives targetX 540 − 90 = 450.
     */
    private OnboardingPage createInitialPage() {
        DesktopFragment desktopFragment = (DesktopFragment) getFragmentManager().findFragmentByTag(DesktopFragment.TAG);
        Rect cellRect = new Rect();
        int col = getResources().getInteger(R.integer.config_empty_cell_col);
        int row = getResources().getInteger(R.integer.config_empty_cell_row);

        int cellWidth = desktopFragment.getCellWidth();
        int cellHeight = desktopFragment.getCellHeight();

        int x = col * cellWidth;
        int y = row * cellHeight;
        cellRect.set(x, y, x + cellWidth, y + cellHeight);

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int targetX = metrics.widthPixels / 2 - cellWidth / 2; // Everything involved is horizontally centered.
        int targetY = (int) (metrics.heightPixels - LauncherUtils.dpToPx(100f) - cellHeight);

        Rect target = new Rect(targetX, targetY, targetX + cellWidth, targetY + cellHeight);
        return WelcomeOverlayFragment.newInstance(cellRect, target);
    }

    private OnboardingPage createSparkPage() {
        return SparkPage.create();
    }

    private OnboardingPage createAllAppsPage() {

        DesktopFragment desktopFragment = (DesktopFragment) getFragmentManager().findFragmentByTag(DesktopFragment.TAG);
        int col = getResources().getInteger(R.integer.config_all_apps_cell_col);
        int row = getResources().getInteger(R.integer.config_all_apps_cell_row);
        // The dock icon is captured as a bitmap at scale 1 together with its on-screen rect, so
        // AllAppsPage can draw it in place.
        View screenView = desktopFragment.getDockItemViewAt(col, row);

        Bitmap screenBitmap = IconUtils.viewToBitmap(screenView, 1f);
        Rect iconRect = new Rect();
        screenView.getGlobalVisibleRect(iconRect);
        return AllAppsPage.newInstance(screenBitmap, iconRect);
    }

    private boolean hasGettingStartedItem() {

        GridPanel panel = LayoutManager.getInstance().getDesktop().getPanel(0);
        int cols = getResources().getInteger(R.integer.config_number_of_desktop_columns);
        int rows = getResources().getInteger(R.integer.config_number_of_desktop_rows);

        int col = getResources().getInteger(R.integer.config_getting_started_cell_col);
        int row = getResources().getInteger(R.integer.config_getting_started_cell_row);
        LauncherItem firstItem = panel.getViewableAt(col, row);
        // A match at the configured cell returns without recording a cell, so findStartingCell
        // uses that configured cell.
        if (firstItem != null && firstItem.getTitle() != null && firstItem.getTitle().equals(getString(R.string.getting_started_title))) {
            return true;
        }

        // Otherwise scans desktop panel 0 from the bottom row up and records the first item whose
        // title matches.
        row = rows - 1;
        searchLoop:
        while (row >= 0) {
            for (col = 0; col < cols; ++col) {
                LauncherItem item = panel.getViewableAt(col, row);
                if (item != null && item.getTitle() != null && item.getTitle().equals(getString(R.string.getting_started_title))) {
                    gridRow = row;
                    gridCol = col;
                    return true;
                }
            }
            row--;
        }
        return false;
    }

    private OnboardingPage createDesktopPage() {

        DesktopFragment desktopFragment = (DesktopFragment) getFragmentManager().findFragmentByTag(DesktopFragment.TAG);
        View screenView = findStartingCell(desktopFragment);
        // Null makes advance close the overlay.
        if (screenView == null) {
            return null;
        }

        Bitmap screenBitmap = IconUtils.viewToBitmap(screenView, 1f);
        Rect iconRect = new Rect();
        screenView.getGlobalVisibleRect(iconRect);
        return DesktopPage.newInstance(screenBitmap, iconRect);
    }

    private OnboardingPage createSettingsPage() {
        return ShortcutOverlayFragment.newInstance();
    }

    private OnboardingPage createDefaultPage() {
        return DefaultPage.newInstance();
    }

    @Override
    public void loadContent() {
        if (animationFinished) {
            nextButton.setOnClickListener(nextClickListener);
        }
    }

    @Override
    public void releaseContent() {
        nextButton.setOnClickListener(null);
    }

    @Override
    public void onPageReady() {
        // Cleared so a click made before this page's button fade ends does nothing.
        animationFinished = false;
        updateNextButton();

        AnimatorSet start = new AnimatorSet();
        start.playSequentially(activePage.createEnterAnimator(), createButtonFadeIn());
        // Every page waits 300 ms before its animation starts.
        start.setStartDelay(300);
        start.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the container already holds a page, which is reused; otherwise the
        // welcome page is added.
        activePage = (OnboardingPage) getFragmentManager().findFragmentById(R.id.overlay_page_container);
        if (activePage == null) {
            activePage = createInitialPage();
            getFragmentManager().beginTransaction().add(R.id.overlay_page_container, activePage, "ACTIVE_PAGE").commit();
        }

        activePage.setEnterTransition(new Fade());
        activePage.setExitTransition(new Fade());
        activePage.addListener(this);

        nextClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current page is detached first so its later view events can't call
                // onPageReady again.
                if (activePage != null) {
                    activePage.removeListener(TutorialOverlayFragment.this);
                }
                if (canAdvance) {
                    advance();
                } else {
                    if (!LauncherUtils.isBlackBerryBrand()) {
                        OverlayExitEvent.send("ok_button");
                    }
                    ((MainActivity) getActivity()).closeTutorialOverlay();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_tutorial_overlay, container, false);
        nextButton = (Button) layout.findViewById(R.id.button_next);
        // Disabled until the first page reports ready.
        nextButton.setEnabled(false);

        // Update the bottom margin on the button based on whether the device has nav bar.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
        int marginResId = LauncherUtils.hasNavigationBar(getActivity()) ?
                R.dimen.help_overlay_bottom_margin_nav_bar :
                R.dimen.help_overlay_bottom_margin_no_nav_bar;
        int margin = (int) getResources().getDimension(marginResId);
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin);
        nextButton.setLayoutParams(params);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (activePage != null) {
            activePage.removeListener(this);
        }
    }
}
