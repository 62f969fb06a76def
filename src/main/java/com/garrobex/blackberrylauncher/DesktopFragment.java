/*
 * Drives the launcher's desktop: a paged set of desktop panels in a ViewPager with a page
 * indicator and page-number label, a dock grid below it, an overview mode with zoomed-out pages
 * and a button bar, and a button for choosing the home panel. Panel data comes from the
 * LayoutManager singleton. The fragment builds adapters for the pager and the dock, registers
 * itself and the dock's DragDropHandler as drop targets, and reacts to drag callbacks: it dims the
 * background, switches or swaps pages after a 600 ms hover near a side edge, and reports drops
 * that fail. Content is set up only once shouldLoadOnEvent has seen the desktop, dock and widget
 * containers, and several methods check the ready flags it sets. Pager scroll callbacks move the
 * wallpaper offset and toggle hardware layers, while reflection replaces the pager's scroller,
 * edge paint and touch slop so touchpad swipes can use a custom scroll duration.
 */
package com.garrobex.blackberrylauncher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.transition.TransitionValues;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.ActionPerformedEvent;
import com.garrobex.blackberrylauncher.events.DoubleTapReport;
import com.garrobex.blackberrylauncher.events.LaunchedActivityReport;
import com.garrobex.blackberrylauncher.events.PanelMovedEvent;
import com.garrobex.blackberrylauncher.events.RefreshEvent;
import com.garrobex.blackberrylauncher.events.RegionEvent;
import com.garrobex.blackberrylauncher.events.ReloadRequestEvent;
import com.garrobex.blackberrylauncher.events.TargetEvent;
import com.garrobex.blackberrylauncher.events.WidgetReport;
import com.garrobex.blackberrylauncher.events.hints.HintShowEvent;
import com.garrobex.blackberrylauncher.events.hints.HintSizeEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.AnimatorHelper;
import com.garrobex.blackberrylauncher.util.PopupTransitions;
import com.garrobex.blackberrylauncher.util.ResumedRunnable;
import com.garrobex.blackberrylauncher.viewable.DesktopAdapter;
import com.garrobex.blackberrylauncher.viewable.DesktopPagerAdapter;
import com.garrobex.blackberrylauncher.viewable.PanelAdapter;
import com.garrobex.blackberrylauncher.viewable.LauncherItemAdapter;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.common.TutorialManager;
import com.garrobex.shortcuts.support.KeyEventHandler;
import com.garrobex.widget.alertview.AlertView;
import com.garrobex.widget.uihints.HintLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * A class defined for the Desktop layout which consists of the DockPanel and the DesktopPanels inside
 * the nested FragmentPagers.
 */
public class DesktopFragment extends DropTargetFragment implements ViewPager.OnPageChangeListener,
    PageIndicator.PageChangeListener, PositionalGridView.GestureListener, DragController.DropTarget {

    /**
     * Passed as the tag argument to the ItemClickHandler built in onCreateView.
     */
    public static final String TAG = "l";

    /**
     * Read for the widget-popup setting, which gates widget popups on shortcut flings and decides
     * whether shouldLoadOnEvent waits for the two widget containers.
     */
    private final LauncherPreferences launcherPrefs = LauncherPreferences.getInstance(LauncherApplication.getContext());

    // Pager scroll state and position
    private int scrollState;
    /**
     * Index of the left-hand page in the latest onPageScrolled call; the frame callbacks in
     * onPageScrollStateChanged use it and the index after it to pick the pager children that get
     * hardware layers.
     */
    private int scrollPosition;

    /**
     * The running background-colour animation on desktop_container, started by
     * startDesktopAnimation; it is cancelled before a new one starts and when a pending panel drag
     * swaps the dragged panel out.
     */
    private Animator currentAnimator;
    /**
     * Dim colours read from resources in onCreateView; dimOnColor is used for the widget popup
     * background, dimOnColorPanelDrag for panel drags and overview mode, and dimOffColor restores
     * the undimmed state.
     */
    private int dimOnColor;
    private int dimOnColorPanelDrag;
    private int dimOffColor;

    /**
     * Custom ViewPager holding one PanelFragment per desktop panel; many methods assume it is
     * non-null, so they run only between onCreateView and onDestroyView.
     */
    private CustomizeViewPager panelPager;
    private PageIndicator pageIndicator;
    private TextView currentPageNumber;

    // wallpaper management
    private float wallpaperOffset;
    /**
     * Animator used only when the pager is idle, to ease the wallpaper toward a new offset; during
     * a drag or settle the offset is set at once.
     */
    private ValueAnimator offsetAnimator;

    private DesktopLayout desktopLayout;
    /**
     * Cell size of a desktop panel grid, copied from the first page's PositionalGridView by
     * pagerLayoutListener; both stay 0 until that grid has been laid out.
     */
    private int cellWidth;
    private int cellHeight;
    // size of a desktop panel's grid
    private int pagerWidth;
    /**
     * Measured grid size, also filled in by pagerLayoutListener; while either is 0,
     * showWidgetPopup keeps retrying every 200 ms instead of opening the popup.
     */
    private int pagerHeight;

    /**
     * Replaced on every setupDesktopPanels call, with the old adapter's observer unregistered
     * first; it stays null until the desktop is ready.
     */
    private PanelAdapter pagerAdapter;

    private PositionalGridView dock;
    /**
     * Drop-target helper for the dock; setupDock unregisters the old instance before creating and
     * registering a new one, so each dock rebuild leaves one helper registered.
     */
    private DragDropHandler dockHelper;

    private ImageView homeSelectButton;

    // store the current page number for use in updating the page indicator
    private int currentPage;
    /**
     * Page the pager should return to when a drag ends or is cancelled; -1 means no drag is being
     * tracked, and the drag handlers reset it to -1 when they finish.
     */
    private int lastPage = -1;

    /**
     * Global visible bounds of the pager, refreshed after each pager layout change; the edge-hover
     * checks compare drag coordinates against it.
     */
    private Rect visibleRect = new Rect();
    private Handler handler = new Handler();
    /**
     * The delayed page-switch or panel-swap task posted on handler; while it is non-null no second
     * task is queued, and getPriority returns -3.
     */
    private Runnable pendingPageSwitch;
    /**
     * Pager-local Y positions of the dock and indicator, read while the view is created; onPause
     * animates both views back to these values after overview mode has moved them.
     */
    private float dockY;
    private float indicatorY;

    /**
     * Marker meaning no drop-target priority has been recorded for the current drag; it equals the
     * value getPriority returns when the pager is idle with no pending switch.
     */
    private static final int DROP_DUMMY = Integer.MAX_VALUE;
    /**
     * Priority captured from getPriority when a drag callback reports action 6; if it was -3 then,
     * a failed drop with action 1 shows the invalid-drop-position toast.
     */
    private int dropDummy = DROP_DUMMY;

    /**
     * Scroller injected into the pager by reflection; touchpad motion turns its custom duration
     * on, and finger touches turn it off again.
     */
    private CustomDurationScroller scroller;

    // Ready flags for Desktop panel, Dock, Full widget list and widget popup list.
    private boolean dockReady = false;
    /**
     * Each flag is set once by shouldLoadOnEvent; desktopReady also guards updateHomeSelectButton,
     * scrollToCurrentPage, the accessibility announcement and listener removal in onDestroyView.
     */
    private boolean desktopReady = false;
    private boolean widgetsPopupReady = false;
    private boolean allWidgetsReady = false;

    private HintLayout hintLayout;
    /**
     * Timing for the popup-container dim animations in setUserVisibleHint; fading to the dim
     * colour uses a duration 20 ms shorter and the stronger fade-off factor.
     */
    private static final float INITIAL_ANIMATION_INTERPOLATION = 1.5f;
    private static final float INITIAL_ANIMATION_INTERPOLATION_FADE_OFF = 2.0f;
    private static final int INITIAL_ANIMATION_DURATION = 220;
    /**
     * Holds the animations from the latest setUserVisibleHint call; it is cancelled and replaced
     * on each call, so only one visibility fade runs at a time.
     */
    AnimatorSet visibilityAnimators = new AnimatorSet();
    /**
     * When true, createAnimator gives every animator a duration of 0; setUserVisibleHint clears it
     * at its end, so a true value affects only the next visibility change.
     */
    boolean animationsDisabled = false;

    /**
     * Listeners created in onCreateView and attached by loadContent; releaseContent and overview
     * mode detach them again.
     */
    private View.OnGenericMotionListener genericMotionListener;
    private View.OnTouchListener touchListener;
    private AlertView alertView;

    private View.OnAttachStateChangeListener attachListener;
    private ViewTreeObserver.OnGlobalLayoutListener pagerLayoutListener;

    /**
     * Bar of overview buttons (widgets, icon packs, wallpaper, settings); it is visible only in
     * overview mode, and every button handler leaves overview mode.
     */
    private View overviewBar;
    private boolean overviewMode;
    /**
     * Scale of the zoomed-out pages in overview mode, given as a resource percentage divided by
     * 100; for example, 80 becomes 0.8.
     */
    private float overviewScale;

    private ItemClickHandler itemClickHandler;

    /**
     * Listener added to the desktop PanelCollection by setupDesktopPanels; it saves the desktop
     * when the home panel's id changes, and onDestroyView removes it.
     */
    private Completable panelChangeListener = null;

    /**
     * Logic to setup the drag source of this container.
     */
    private void setupDock() {

        // The dock is the first panel of the dock collection, and its column and row counts set
        // the dock grid's size.
        PanelCollection dockLauncherItems = LayoutManager.getInstance().getDock();
        GridPanel dockPanel = dockLauncherItems.getPanel(0);

        dock.setGridSize(dockPanel.getColumns(), dockPanel.getRows());

        DesktopAdapter dockAdapter = new DesktopAdapter(getActivity(), dockPanel, this);

        // The adapter is cleared and set read-only before it is attached, so dock items cannot be
        // edited from here.
        dockAdapter.clear();
        dockAdapter.setEditable(false);
        dock.setAdapter(dockAdapter);

        // The previous helper, which is null on the first call, is unregistered. The new helper
        // is then registered as a drop target.
        unregisterTarget(dockHelper);
        dockHelper = new DragDropHandler(dock, dockPanel, dockAdapter);
        registerTarget(dockHelper);
    }

    /**
     * Update home select button image based on selection state only when desktop is ready
     */
    private void updateHomeSelectButton() {
        // Before the desktop is ready, getHomePanel may not reflect loaded data, so the button
        // image is left unchanged.
        if (desktopReady) {
            int selectedPage = getPanels().getHomePanel().getPageIndex();
            int resId = ((currentPage == selectedPage) ? R.drawable.home_select_button_active
                    : R.drawable.home_select_button);
            homeSelectButton.setImageResource(resId);
        }
    }

    /**
     * Check and add an empty page panel if the last panel has at least one shortcut/folder/widget
     */
    private void addEmptyPanelIfNeeded() {

        final PanelCollection panels = getPanels();
        // Only the last panel is checked; for example, with three panels index 2 is tested, and a
        // blank panel is appended only if it holds at least one item.
        int lastChild = panels.getChildCount() - 1;
        GridPanel lastPanel = panels.getPanel(lastChild);
        if (lastPanel.getChildCount() > 0) {
            // insert one blank page at the end for dropping
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted, so the blank panel is inserted through the shared editor after the
                    // current drag callback has returned.
                    GridPanel.Builder builder = new GridPanel.Builder();
                    LayoutManager.getInstance().getEditor().placeItem(builder.build(), panels);
                }
            });
        }

    }

    /**
     * Cancel pending page switch task if needed
     */
    private void cancelPendingPageSwitch() {

        // cancel pending page scrolling while hovering
        if (pendingPageSwitch != null) {
            // The arrows are hidden only when a task was actually pending; cancelling with nothing
            // pending changes nothing.
            handler.removeCallbacks(pendingPageSwitch);
            pendingPageSwitch = null;
            // reset the hovering scroll arrows on both side
            DragController.getInstance().setViewsVisible(false, false);
        }

    }

    private PanelCollection getPanels() {
        return LayoutManager.getInstance().getDesktop();
    }

    /**
     * Initializes a Animator object
     *
     * @param view the view that the background color needs to be animated
     * @param color the background color to change to
     * @param duration the duration of the animator
     * @param interpolation the time interpolation applied to the animator
     * @return The Animator
     */
    private Animator createAnimator(View view, int color, int duration, float interpolation) {
        // Interpolation and duration values of 0 or less leave the helper's interpolator in place
        // and force a zero duration.
        Animator animator = AnimatorHelper.animateBackgroundColor(view, color);
        if (interpolation > 0) {
            animator.setInterpolator(new DecelerateInterpolator(interpolation));
        }
        // Disabled animations still return a running animator, but with a duration of 0, so the
        // colour jumps straight to its end value.
        if (duration > 0 && !animationsDisabled) {
            animator.setDuration(duration);
        } else {
            animator.setDuration(0);
        }
        return animator;
    }

    /**
     * Depth-first search that returns the view itself if it is a PositionalGridView, or else the
     * first match among its descendants in child order; it returns null when none is found.
     */
    private PositionalGridView findPositionalGridView(View view) {

        PositionalGridView positionalGridView = null;

        if (view instanceof PositionalGridView) {
            positionalGridView = (PositionalGridView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                positionalGridView = findPositionalGridView(group.getChildAt(i));
                if (positionalGridView != null) {
                    break;
                }
            }
        }

        return positionalGridView;
    }

    /**
     * Stores the offset even when it cannot be applied, so later calls such as the attach listener
     * can apply it again.
     */
    private void setWallpaperOffset(float offset) {
        wallpaperOffset = offset;

        if (getActivity() != null) {
            try {
            // Only the horizontal offset follows the pager; the vertical offset is fixed at 0.5.
            WallpaperManager.getInstance(getActivity()).setWallpaperOffsets(
                    getView().getWindowToken(),
                    wallpaperOffset, 0.5f);
            } catch (SecurityException e) {
                Logger.warnMessage("Can't get wallpaper by SecurityException.");
            }
        } else {
            Logger.warnMessage("Activity was null. Cannot set wallpaper offsets.");
        }
    }

    /**
     * Reaches into the pager's edge-effect field by reflection and sets its Paint to draw in
     * PorterDuff OVERLAY mode. It returns false and logs a warning if any field is missing or
     * null, and true once the paint has been changed; the callers ignore the result.
     */
    private boolean setEdgeEffectOverlay(ViewPager pager, String field) {
        try {
            EdgeEffect left;
            // The field is looked up on the direct superclass of the pager's runtime class,
            // because getDeclaredField does not search inherited fields.
            Field edge = pager.getClass().getSuperclass().getDeclaredField(field);
            edge.setAccessible(true);
            Object objectEdge = edge.get(pager);
            // The field may hold a compat wrapper, whose inner EdgeEffect is read from its
            // mEdgeEffect field, or a plain EdgeEffect that is used as it is.
            if (objectEdge instanceof EdgeEffectCompat) {
                EdgeEffectCompat leftEdge = (EdgeEffectCompat) edge.get(pager);
                if (leftEdge == null) {
                    Logger.warnMessage("EdgeEffectCompat is null");
                    return false;
                }
                Field fieldEdge = leftEdge.getClass().getDeclaredField("mEdgeEffect");
                fieldEdge.setAccessible(true);
                left = (EdgeEffect) fieldEdge.get(leftEdge);
                if (left == null) {
                    Logger.warnMessage("EdgeEffect is null");
                    return false;
                }
            } else {
                left = (EdgeEffect) objectEdge;
            }

            Field paintField = left.getClass().getDeclaredField("mPaint");
            paintField.setAccessible(true);
            Paint paint = (Paint) paintField.get(left);
            if (paint == null) {
                Logger.warnMessage("Paint is null");
                return false;
            }

            // The paint instance is changed in place, so the new transfer mode lasts for as long
            // as the pager keeps this edge effect.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));

        } catch (NoSuchFieldException e) {
            Logger.warnMessage(e.toString());
            return false;
        } catch (IllegalAccessException e) {
            Logger.warnMessage(e.toString());
            return false;
        }

        return true;
    }

    /**
     * Check if drag session is over the view pager or not
     */
    private boolean isDragOverPager(DragSession dragSession) {

        // subtract the status bar height from the position of dragging items because the pager only starts
        // listening from the area "under" the status bar
        int statusBarHeight = LauncherUtils.getStatusBarHeight(LauncherApplication.getContext().getResources());

        // Both the touch point and the dragged image's centre, shifted up by the status bar height,
        // must lie below the pager's top edge.
        if (dragSession.getTouchY() - statusBarHeight > panelPager.getTop() &&
            dragSession.getImageCenterY() - statusBarHeight > panelPager.getTop()) {
            return true;
        }

        return false;
    }

    /**
     * Handle all the drag actions that happen on the desktop pages
     *
     * @param action target drag action
     * @param dragSession the session of the drag action
     */
    private void handleDragAction(int action, DragSession dragSession) {

        // Runs only for pending drag sessions, which here are drags of whole panels rather than
        // items; the switch branches on the raw action code, and codes other than 0, 1, 4 and 6
        // are ignored.
        PanelCollection panels = getPanels();

        switch (action) {

            case 0:
                // If the dragged panel is not on screen, the pager jumps to it without animation,
                // so lastPage always ends up as the origin panel's page.
                if (currentPage != dragSession.getOriginPanel().getPageIndex()) {
                    Logger.warnMessage("not the current page is selected.");
                    lastPage = dragSession.getOriginPanel().getPageIndex();
                    panelPager.setCurrentItem(lastPage, false);
                } else {
                    lastPage = currentPage;
                }

                createHomeButtonAnimator(false).start();

                // The swap happens only with no fragment on the back stack; it cancels the dim
                // animation and puts a newly built blank panel in the dragged panel's slot.
                if (getActivity().getFragmentManager().getBackStackEntryCount() == 0) {
                    if (currentAnimator != null) {
                        currentAnimator.cancel();
                    }
                    panels.swapPanels(panels.getPanel(lastPage), new GridPanel.Builder().build());
                }
                break;

            // Action 1 always hides any edge arrows, shows the home button again and clears
            // lastPage, whether or not the drop landed on the pager.
            case 1: {

                cancelPendingPageSwitch();
                if (isDragOverPager(dragSession)) {

                    // The panel under the current page should be the blank placeholder; the origin
                    // panel's contents are copied into it only if it really has no children, and
                    // otherwise a warning is logged and nothing is copied.
                    final GridPanel emptyPanel = panels.getPanel(currentPage);
                    if(emptyPanel.getChildCount() < 1) {
                        Logger.debugMessage("Panel is empty for dropping: " + emptyPanel.getPageIndex());
                        emptyPanel.copyFrom(dragSession.getOriginPanel());
                    } else {
                        Logger.warnMessage("Panel is supposed to be empty but not: " + emptyPanel.getPageIndex());
                    }

                    // Every panel passes through the shared editor with its index, and everything is
                    // committed in one step.
                    ItemModelEditor editor = LayoutManager.getInstance().getEditor();
                    for (int i = 0; i < panels.getChildCount(); i++) {

                        GridPanel panel = panels.getPanel(i);
                        if (panel.getChildCount() < 1 && !panel.isHintEnabled()) {
                            Logger.warnMessage("Panel is empty after drop: " + panel.getPageIndex());
                        }

                        editor.removePanel(panel, i);
                    }
                    editor.commit();

                    // A move event is posted only when the panel ended up on a different page; for
                    // example, dragging from page 0 and dropping on page 2 sends (0, 2).
                    if (dragSession.getOriginPanel().getPageIndex() != currentPage) {
                        // Send a panel moved event
                        PanelMovedEvent.send(dragSession.getOriginPanel().getPageIndex(), currentPage);
                    }
                } else {
                    // For a drop outside the pager on any page but the last, the current page's
                    // long-click listener and the home button are refreshed on the next pager
                    // message, and only while the activity is resumed.
                    if (currentPage < panels.getChildCount() - 1) {
                        // set long click listener for the current panel
                        panelPager.post(new ResumedRunnable() {
                            @Override
                            public void doRun() {
                                PanelFragment nextPanel = (PanelFragment) pagerAdapter.getFragment(currentPage);
                                if (nextPanel != null) {
                                    nextPanel.updateLongClickListener(currentPage);
                                    updateHomeSelectButton();
                                }
                            }
                        });
                    }
                }

                createHomeButtonAnimator(true).start();
                lastPage = -1;
                break;
            }

            case 6:
                dropDummy = getPriority();
                cancelPendingPageSwitch();
                if (isDragOverPager(dragSession)) {
                    // Over the pager, the drop target becomes the whole visible pager rectangle,
                    // with the empty-panel drop animation.
                    dragSession.setDragInfo(null, visibleRect,
                        R.animator.drag_drop_on_empty_panel, 3);
                }
                break;

            case 4:
                if (panelPager != null) {

                    // If drag session is not over the pager and cancel page switch task
                    if (!isDragOverPager(dragSession)) {
                        cancelPendingPageSwitch();
                        break;
                    }

                    Rect bounds = visibleRect;
                    // The hot zone on each side is a quarter of the pager's visible width; for
                    // example, with a 1080 px wide pager the zones are 270 px from each edge.
                    int edgeSize = (bounds.right - bounds.left) / 4;
                    int currentItem = panelPager.getCurrentItem();
                    int pageCount = panelPager.getAdapter().getCount();

                    if (dragSession.getTouchX() < bounds.left + edgeSize
                            && dragSession.getTouchY() > bounds.top && dragSession.getTouchY() < bounds.bottom
                            && currentItem > 0) { // show previous panels on the left

                        // The task swaps the dragged placeholder with the neighbour in the model
                        // and moves the pager, so the dragged panel travels with the user.
                        if (pendingPageSwitch == null) {
                            int targetPage = currentItem - 1;
                            pendingPageSwitch = new SwapPanelsRunnable(targetPage,
                                    panels.getPanel(targetPage), panels.getPanel(currentItem));
                            // Hovering must last 600 ms before the swap runs, and leaving the zone
                            // or the pager earlier cancels it.
                            handler.postDelayed(pendingPageSwitch, 600);
                        }

                        DragController.getInstance().setViewsVisible(true, false);

                    } else if (dragSession.getTouchX() > bounds.right - edgeSize
                            && dragSession.getTouchY() > bounds.top && dragSession.getTouchY() < bounds.bottom &&
                            currentItem < pageCount - 1) { // show the following panels

                        if (pendingPageSwitch == null) {
                            int targetPage = currentItem + 1;
                            pendingPageSwitch = new SwapPanelsRunnable(targetPage,
                                    panels.getPanel(targetPage), panels.getPanel(currentItem));
                            handler.postDelayed(pendingPageSwitch,  600);
                        }

                        DragController.getInstance().setViewsVisible(false, true);

                    } else {
                        cancelPendingPageSwitch();
                    }
                }
                break;
        }
    }

    /**
     * Cancels any running dim animation first, so two colour animations never fight over the
     * container background.
     */
    private void startDesktopAnimation(int toColor) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        final View view = getActivity().findViewById(R.id.desktop_container);
        currentAnimator = AnimatorHelper.animateBackgroundColor(view, toColor);
        currentAnimator.setDuration(300);
        currentAnimator.start();
    }

    /**
     * Resets alpha and scale to the start values immediately, even if the returned set is never
     * started. Showing makes the button visible at once and adds its click handlers only when the
     * animation ends; hiding removes the handlers when it starts and sets the button to GONE at
     * the end.
     */
    private AnimatorSet createHomeButtonAnimator(final boolean show) {
        homeSelectButton.setAlpha(show ? .0f : 1f);
        homeSelectButton.setScaleX(show ? 0 : 1);
        homeSelectButton.setScaleY(show ? 0 : 1);
        if (show) {
            homeSelectButton.setVisibility(View.VISIBLE);
        }

        ObjectAnimator animatorAlpha = AnimatorHelper.animateProperty(homeSelectButton, "alpha", show ? .0f : 1f, show ? 1f : .0f);
        ObjectAnimator animatorX = AnimatorHelper.animateProperty(homeSelectButton, "scaleX", show ? 1f : 0f);
        ObjectAnimator animatorY = AnimatorHelper.animateProperty(homeSelectButton, "scaleY", show ? 1f : 0f);

        AnimatorSet homeSetAnimator = AnimatorHelper.createTrackedSet();
        homeSetAnimator.playTogether(animatorAlpha, animatorX, animatorY);
        // Handlers are attached at the end and detached at the start so the button never reacts to
        // taps while it is scaled down or fading.
        homeSetAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (show) {
                    homeSelectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click makes the panel on the current page the home panel; the
                            // panel listener added in setupDesktopPanels then sees the changed id
                            // and saves the desktop.
                            PanelCollection panels = getPanels();
                            panels.setHomePanel(panels.getPanel(currentPage));
                            updateHomeSelectButton();
                        }
                    });

                    homeSelectButton.setOnLongClickListener(new View.OnLongClickListener(){
                        @Override
                        public boolean onLongClick(View v) {
                            final Context context = LauncherApplication.getContext();
                            Toast.makeText(context, getResources().getString(R.string.home_screen_select_button_desc), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    });
                } else {
                    homeSelectButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (!show) {
                    homeSelectButton.setOnClickListener(null);
                    homeSelectButton.setOnLongClickListener(null);
                }
            }
        });

        return homeSetAnimator;
    }

    /**
     * Gives the fragment an empty arguments bundle; no arguments are read from it here.
     */
    public static DesktopFragment newInstance() {

        DesktopFragment fragment = new DesktopFragment();
        Bundle b = new Bundle();
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Initialize the nested view pager inside and assign the starting panel
     */
    private void setupDesktopPanels() {

        final PanelCollection panels = getPanels();

        // An id of -1 marks a missing home panel; the listener below starts from that value, so
        // the first change to any real id triggers a save.
        long id = (panels.getHomePanel() != null ? panels.getHomePanel().getId() : -1);
        if(id == -1){
            Logger.traceMessage("desktopPanels is null");
        }
        final long initialId = id;
        // This runs on every change the panel collection reports, but a save happens only when the
        // home panel's id differs from the last one seen.
        panelChangeListener = new Completable() {
            private long lastId = initialId;

            @Override
            public void onComplete() {
                long newId = panels.getHomePanel().getId();
                if (newId != lastId) {
                    // the home panel has changed
                    LayoutManager.getInstance().saveDesktopPanels();
                }
                lastId = newId;
            }
        };

        panels.addListener(panelChangeListener);

        // currentPage is -1 only when onCreate had no saved state, so a restored page survives and
        // a fresh start opens on the home panel.
        if (currentPage == -1) {
            currentPage = panels.getHomePanel().getPageIndex();
        }

        // initialize the adapter for the view pager
        if (pagerAdapter != null) {
            pagerAdapter.unregisterObserver();
        }
        pagerAdapter = new PanelAdapter(getChildFragmentManager(), panels, this);
        panelPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, so every panel fragment stays alive and
        // getFragment can return any page.
        panelPager.setOffscreenPageLimit(pagerAdapter.getCount());

        // A saved page index beyond the current page count is ignored, and the pager keeps its
        // default item.
        if (currentPage < pagerAdapter.getCount()) {
            panelPager.setCurrentItem(currentPage, false);
        }

        pagerAdapter.setPanelListener(new DesktopPagerAdapter.PanelChangeListener() {
            @Override
            public void onPanelsChanged() {
                if (panelPager != null) {
                    int pagesCount = pagerAdapter.getCount();

                    // update the settings on the view pager
                    panelPager.setOffscreenPageLimit(pagesCount);

                    // make sure the index is in the range
                    panelPager.setCurrentItem(Math.max(0, Math.min(panelPager.getCurrentItem(), pagesCount - 1)));

                    // After clamping, for example from item 5 with only 4 pages to item 3, the
                    // field is synced to what the pager now shows.
                    currentPage = panelPager.getCurrentItem();

                    // update the page indicator at the same time
                    pageIndicator.updateMarkers(currentPage, pagesCount, true);

                    if (pagesCount <= 1) {
                        pageIndicator.animate().alpha(0f);
                    } else {
                        pageIndicator.animate().alpha(1.0f);
                    }
                }
            }
        });

        // This fragment is removed and then registered again as a drop target on each setup, so
        // repeated setups do not add it twice.
        unregisterTarget(this);
        registerTarget(this);

        // update the page indicator when the list of panels changes
        if (panelPager != null) {
            // The indicator is hidden when there is one page or none, and shown fully otherwise;
            // this first update is not animated.
            PagerAdapter adapter = panelPager.getAdapter();

            if (adapter != null) {
                int count = adapter.getCount();
                pageIndicator.updateMarkers(currentPage, count, false);
                if (count <= 1) {
                    pageIndicator.setAlpha(0f);
                } else {
                    pageIndicator.setAlpha(1.0f);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;

        // Once the pager settles, queued switches are dropped and the drag controller updates its
        // hover state for the new page.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            cancelPendingPageSwitch();
            DragController.getInstance().updateHover();
        }

        if (state != ViewPager.SCROLL_STATE_IDLE) {
            // During a drag or settle, the page at scrollPosition gets a hardware layer in the
            // next frame, and the page after it one 17 ms later, so the two layer changes fall in
            // separate frames.
            Choreographer.getInstance().postFrameCallbackDelayed(new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    View view = panelPager.getChildAt(scrollPosition);
                    if (view != null && view.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        if (panelPager.getChildAt(panelPager.getCurrentItem()) == view) {
                            view.jumpDrawablesToCurrentState();
                        }
                    }
                }
            }, 0);
            // The index is capped at the last child, so on the last page the same child is chosen
            // again and is skipped because it already has a hardware layer.
            Choreographer.getInstance().postFrameCallbackDelayed(new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    View view = panelPager.getChildAt(Math.min(scrollPosition + 1,
                            panelPager.getChildCount() - 1));
                    if (view != null && view.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        if (panelPager.getChildAt(panelPager.getCurrentItem()) == view) {
                            view.jumpDrawablesToCurrentState();
                        }
                    }
                }
            }, 17);

        } else {
            // When idle, every child's layer is removed again, so hardware layers exist only while
            // the pager is moving.
            for (int i = 0; i < panelPager.getChildCount(); i++) {
                View v = panelPager.getChildAt(i);
                if (v != null && v.getLayerType() != View.LAYER_TYPE_NONE) {
                    v.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            }
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollPosition = position;
        // update the wallpaper offset
        if (panelPager != null) {
            PagerAdapter adapter = panelPager.getAdapter();

            if (adapter != null) {
                // The divisor shrinks by 1 always, and by one more when there are more than two
                // pages and the drag controller is in neither state 0 nor DND_STATE_ENDED; the
                // last page then falls past the wallpaper's range.
                int items = adapter.getCount();
                boolean locked = (DragController.getInstance().isState(0) ||
                    DragController.getInstance().isState(DragController.DND_STATE_ENDED));
                if (items > 2 && !locked) {
                    items -= 1;
                }

                items -= 1;

                // calculate the wallpaper location
                float widthPerPage = 1f / Math.max(1, items);
                // Example with 4 pages and no drag: items becomes 2, widthPerPage is 0.5, and
                // position 1 with offset 0.5 gives a step of 0.75; with a single page, items is 0
                // and the offset is capped at 0.
                float step = position * widthPerPage + (positionOffset * widthPerPage);
                // The cap items * widthPerPage equals 1 when items is at least 1, so scrolling
                // past the counted pages leaves the wallpaper at its right edge.
                float offset = Math.min(step, items * widthPerPage);

                // An unchanged offset returns early, so repeated callbacks at rest neither restart
                // the animator nor call WallpaperManager.
                if (wallpaperOffset == offset) {
                    return;
                }

                if (offsetAnimator != null) {
                    offsetAnimator.cancel();
                }

                // A change while idle comes from a jump such as setCurrentItem without scrolling,
                // so the offset is animated; during a drag it follows the finger directly.
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    offsetAnimator = ValueAnimator.ofFloat(wallpaperOffset, offset);
                    offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            setWallpaperOffset((Float) animation.getAnimatedValue());
                        }
                    });

                    offsetAnimator.start();
                } else {
                    setWallpaperOffset(offset);
                }
            }
        }

    }

    @Override
    public void onPageChanged(int position, int markerCenter) {
        if (panelPager == null || pagerAdapter == null) {
            return;
        }

        int pagesCount = pagerAdapter.getCount();
        int activeMarkerIndex = pageIndicator.getActiveMarkerIndex();
        // A position outside the pager's range is logged and ignored, and the page-number label is
        // left as it was.
        if (position < 0 || position >= pagesCount) {
            Logger.warnMessage("Invalid page number: " + position + ", total pages: " + pagesCount);
            return;
        }

        // need to switch to the currently selected page
        if (position != activeMarkerIndex) {
            panelPager.setCurrentItem(position, true);
        }

        // update the currentPageNumber
        currentPage = panelPager.getCurrentItem();
        currentPageNumber.setText(Integer.toString(currentPage + 1));

        // need to follow the marker
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) currentPageNumber.getLayoutParams();
        // The label is centred on the indicator marker; for example, in left-to-right layout a
        // marker centred at 300 px and a 40 px label give a start margin of 280.
        if(params.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // for RTL
            markerCenter = (pageIndicator.getRight() - markerCenter) - (currentPageNumber.getWidth() / 2);
        } else {
            markerCenter -= (currentPageNumber.getWidth() / 2);
        }

        params.setMarginStart(markerCenter);
        // The label sits above the indicator, raised by the configured gap between the two.
        params.topMargin = pageIndicator.getTop() - getResources().getDimensionPixelSize(R.dimen.page_indicator_and_current_page_distance);
        currentPageNumber.setLayoutParams(params);

        if (currentPageNumber.getAlpha() < 1) {
            currentPageNumber.animate().alpha(1f);
        }

        TargetEvent.post(TargetEvent.Target.TARGET_PAGE_INDICATOR_ON_DESKTOP);

    }

    /**
     * Handle drag actions on the view pager
     */
    @Override
    public void onDragStateChanged(int action, DragSession dragSession) {

        // Pending sessions, used for panel drags, take the handleDragAction path; the code below
        // handles item drags.
        if (dragSession.isPending()) {
            handleDragAction(action, dragSession);
            return;
        }

        switch (action) {

            case 0:
                // A blank page is made available at the end for dropping, and the page where the
                // drag started is remembered so the pager can return to it after a failed drop.
                addEmptyPanelIfNeeded();
                lastPage = panelPager.getCurrentItem();

                // The desktop is dimmed only when no popup fragment is on the back stack.
                if (getActivity().getFragmentManager().getBackStackEntryCount() == 0) {
                    startDesktopAnimation(dimOnColorPanelDrag);
                }
                break;

            case 1:

                cancelPendingPageSwitch();

                // Inactive here means the drop did not land; one of three toasts explains why, the
                // drag state is reset, and the pager returns to the start page.
                if (!dragSession.isActive()) {

                    if (dragSession.isComplete()) {
                        final Context context = getActivity();
                        Toast.makeText(context, R.string.drag_cancelled, Toast.LENGTH_SHORT).show();
                    } else if (dropDummy != -3) {
                        // With room left over, for example 4 empty cells for a 2x2 item, no toast
                        // is shown; 3 empty cells would show the no-space toast, and only when no
                        // popup is on the back stack.
                        if (getPanels().getPanel(currentPage).countEmptyCells() < dragSession.getItem().getSpanX() * dragSession.getItem().getSpanY() &&
                                getFragmentManager().getBackStackEntryCount() == 0) {
                            final Context context = getActivity();
                            Toast.makeText(context, R.string.no_space_to_place_item, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        final Context context = getActivity();
                        Toast.makeText(context, R.string.invalid_drop_position, Toast.LENGTH_SHORT).show();
                    }
                    // Restored only for failed drops, so a successful drop keeps the last priority
                    // captured by action 6.
                    dropDummy = DROP_DUMMY;

                    resetDesktopState();
                    panelPager.setCurrentItem(lastPage, true);

                }
                // Both successful and failed drops end by removing the dim and clearing lastPage.
                startDesktopAnimation(dimOffColor);
                lastPage = -1;
                break;

            case 4: {

                if (panelPager == null) {
                    return;
                }

                // Either the touch point or the dragged image's centre being above the pager
                // cancels the switch; unlike isDragOverPager, this does not subtract the status
                // bar height.
                if (dragSession.getTouchY() < panelPager.getTop() || dragSession.getImageCenterY() < panelPager.getTop()) {
                    // cancel page switch if the drag location was not within the pager location
                    cancelPendingPageSwitch();
                    break;
                }

                // Position that indicates time to start showing previous or next panels
                int dragEdge = panelPager.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.drag_pager_size);

                // This local shadows the field and reads the pager directly, so the edge test uses
                // the page actually shown.
                int currentPage = panelPager.getCurrentItem();
                int pageCount = panelPager.getAdapter().getCount();

                // The side zones here have a fixed resource width rather than the quarter-width
                // zones of panel drags, and page switching is skipped while a popup is on the back
                // stack.
                if (dragSession.getTouchX() < visibleRect.left + dragEdge
                        && dragSession.getTouchY() > visibleRect.top && dragSession.getTouchY() < visibleRect.bottom
                        && currentPage > 0) {
                    // show previous panels on the left
                    if (getFragmentManager().getBackStackEntryCount() < 1) {

                        // Item drags only move the pager and never reorder panels; only one
                        // delayed switch is queued at a time.
                        if (pendingPageSwitch == null) {
                            final int targetPage = currentPage - 1;
                            pendingPageSwitch = new PageSwitchRunnable(targetPage);
                            handler.postDelayed(pendingPageSwitch, 600);
                        }
                        DragController.getInstance().setViewsVisible(true, false);
                    }
                } else if (dragSession.getTouchX() > visibleRect.right - dragEdge
                        && dragSession.getTouchY() > visibleRect.top && dragSession.getTouchY() < visibleRect.bottom
                        && currentPage < pageCount - 1) {
                    // show the following panels
                    if (getFragmentManager().getBackStackEntryCount() < 1) {

                        if (pendingPageSwitch == null) {
                            final int targetPage = currentPage + 1;
                            pendingPageSwitch = new PageSwitchRunnable(targetPage);
                            handler.postDelayed(pendingPageSwitch, 600);
                        }
                        DragController.getInstance().setViewsVisible(false, true);
                    }
                } else {
                    cancelPendingPageSwitch();
                }
                break;
            }

            case 6:
                // Records whether the pager was idle with nothing pending at this moment; a value
                // of -3 later selects the invalid-position toast.
                dropDummy = getPriority();
                cancelPendingPageSwitch();
                break;
        }
    }

    /**
     * Show hint layout with positional information
     * Called from various views.
     *
     * @param item The LauncherItem
     * @param itemsAdapter The panel of the item
     */
    void showHints(Shortcut item, GridPanel itemsAdapter) {
        // Until the expand tutorial has been shown, the hint layout is sized for the current
        // panel; after that, a size event is posted for the hint layout instead.
        if (!TutorialManager.getInstance().isCalloutExpandShown()) {
            LauncherUtils.updateHintLayoutAsync(getPanels().getPanel(currentPage), hintLayout,
                    cellWidth, cellHeight);
        } else {
            HintSizeEvent.post(hintLayout, pageIndicator, pageIndicator.getChildCount());
        }
    }

    /**
     * Shows a widget popup for the provided shortcut and widget
     *
     * @param item the shortcut for which the widget popup is to be shown
     * @param widgetItem the widget shown in the popup
     */
    public void showWidgetPopup(final Shortcut item, final WidgetItem widgetItem) {
        // Both sizes are 0 until pagerLayoutListener has measured a grid, and the popup needs them
        // for its layout.
        if (pagerHeight != 0 && pagerWidth != 0) {
            // If we already show widget popup fragment, ignore further request.
            FragmentManager fm = getFragmentManager();
            int backCount = fm.getBackStackEntryCount();
            // Only the top back-stack entry is checked, so a popup or widget picker already on top
            // stops a second one from opening.
            if (backCount > 0) {
                String lastTag = fm.getBackStackEntryAt(backCount - 1).getName();
                if (WidgetPopupFragment.TAG.equals(lastTag)
                    || WidgetSelectFragment.TAG.equals(lastTag)) {
                    Logger.debugMessage("Widget is popped and showing, ignore new popup request.");
                    return;
                }
            }

            final WidgetPopupFragment newFragment = WidgetPopupFragment.newInstance(item.getId(),
                    widgetItem.getId(), pagerWidth, pagerHeight, getCellWidth(), getCellHeight());

            final View popupContainer = getView().getRootView().findViewById(R.id.popup_container);

            // Entering fades the popup container to dimOnColor over 220 ms while the widget
            // content scales in.
            ScaleFadeTransition transition = new ScaleFadeTransition(R.id.widget_content) {
                @Override
                public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
                    Animator animator = super.onAppear(sceneRoot, view, startValues, endValues);
                    Animator animatorBg =
                            AnimatorHelper.animateBackgroundColor(popupContainer, dimOnColor);
                    animatorBg.setInterpolator(new DecelerateInterpolator(1.5f));
                    animatorBg.setDuration(220);

                    AnimatorSet layoutAnimator = new AnimatorSet();
                    layoutAnimator.playTogether(animator, animatorBg);

                    return layoutAnimator;
                }
            };

            // The return transition fades the container back to dimOffColor over the same 220 ms
            // as the content leaves.
            ScaleFadeTransition londonTransition = new ScaleFadeTransition(R.id.widget_content) {
                @Override
                public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
                    Animator animator = super.onDisappear(sceneRoot, view, startValues, endValues);

                    Animator animatorBg =
                            AnimatorHelper.animateBackgroundColor(popupContainer, dimOffColor);
                    animatorBg.setInterpolator(new DecelerateInterpolator(1.5f));
                    animatorBg.setDuration(220);

                    AnimatorSet layoutAnimator = new AnimatorSet();
                    layoutAnimator.playTogether(animator, animatorBg);

                    return layoutAnimator;
                }
            };

            newFragment.setEnterTransition(transition);
            newFragment.setReturnTransition(londonTransition);

            // The popup goes into the activity-level popup container, using the activity's
            // fragment manager rather than this fragment's.
            LauncherUtils.commitFragment(getActivity().getFragmentManager(), newFragment,
                    WidgetPopupFragment.TAG, R.id.popup_container);

            ActionPerformedEvent.post("widget_popup", widgetItem.getComponentName());
        } else {
            // Delay the popup until the desktop UI is ready.
            Logger.debugMessage("Desktop UI not ready, add widget popup fragment later.");
            // The retry repeats every 200 ms until the pager has been measured, and it holds the
            // item and widget until then.
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    showWidgetPopup(item, widgetItem);
                }
            }, 200);
        }
    }

    public void placeItem(WidgetItem shortcut, GridPanel parent) {
            // The measured cell size is passed on; before the first layout both values are 0.
            desktopLayout.placeWidget(getActivity(), shortcut, parent, cellWidth, cellHeight);
    }

    void onPanelEvent(WidgetProviderItem widget) {
    }

    @Override
    public boolean onEmptyFling(Context context, float v) {
        // Only positive velocities are handled; a negative value always returns false.
        if (v > 0) {
            // show the call out bar or expand the notifications panel when flinging down
            if (!TutorialManager.getInstance().isCalloutExpandShown()) {
                LauncherUtils.updateHintLayoutAsync(getPanels().getPanel(currentPage), hintLayout,
                        cellWidth, cellHeight);
            } else {
                // The fling counts as consumed only when the notification panel was actually
                // expanded.
                if (LauncherUtils.expandNotificationsPanel(context))
                    return true;
            }
        }
        return false;
    }

    /**
     * Reroute touch event from mainActivity when the desktop layout is being dragged
     *
     * @param ev The MotionEvent
     * @return true if events was consumed by the panels
     */
    public boolean dispatchDesktopTouch(MotionEvent ev) {
        if (desktopLayout == null) {
            return false;
        }

        // Touches go to the desktop layout only while it reports a drag in progress; otherwise the
        // caller handles them.
        if (desktopLayout.isDragging()) {
            return desktopLayout.dispatchTouch(ev);
        }

        return false;
    }

    @Override
    public boolean onItemFling(AdapterView<?> adapterView, View v, int pos, long id) {
        LauncherItemAdapter adapter = (LauncherItemAdapter) adapterView.getAdapter();
        LauncherItem flingItem = adapter.getItems().getViewable(pos);

        // A shortcut opens the widget popup only if the setting is on and it has widgets, and then
        // MainActivity's result is returned; the all-apps entry opens the apps popup but still
        // returns false.
        if (flingItem.getItemType() == 0) { // shortcut
            if(launcherPrefs.isWidgetPopupEnabled()) {
                Shortcut shortcut = (Shortcut) flingItem;
                if (shortcut.hasWidgets()) {
                    return ((MainActivity) getActivity()).openWidgetPopup(shortcut);
                }
            }
        } else if (flingItem.getItemType() == 999) { // all apps entry
            // Add target name
            TargetEvent.post(TargetEvent.Target.TARGET_ALL_APPS_ON_DESKTOP);
            // create a simulated view holder for the all apps entry
            PopupTransitions.showAppsPopup(adapter.getViewFactory().createViewHolder(v, null, flingItem.getItemType()),
                    getActivity().getFragmentManager(), "");
        }

        return false;
    }

    /**
     * Get and return the item view at the provided position.  If there is no item at the
     * position, null will be returned.
     *
     * @param column The column of the item
     * @param row The row of the item
     * @return {@code View}
     */
    public View getItemViewAt(int column, int row) {
        PanelCollection panels = getPanels();
        GridPanel panel = panels.getPanel(currentPage);
        LauncherItem item = panel.getViewableAt(column, row);
        // The grid view is found by the tag PanelFragment gives to the current page's grid; the
        // item lookup uses the model, not the view tree.
        PositionalGridView layout = (PositionalGridView) panelPager.findViewWithTag(PanelFragment.getGridViewTag(currentPage));
        if (item != null) {
            return layout.findViewForItem(item);
        }

        return null;
    }

    @Override
    public void loadContent() {
        // Pairs with releaseContent, which clears the same four listeners; setOverviewMode
        // switches between the two.
        dock.setOnItemLongClickListener(itemClickHandler);
        dock.setOnItemClickListener(itemClickHandler);
        dock.setOnGestureListener(this);

        getView().setOnGenericMotionListener(genericMotionListener);
        panelPager.setOnTouchListener(touchListener);
    }

    // When Panel is centered, update various stuff, such as page indicator
    @Override
    public void onPageSelected(int position) {
        // Does nothing before the adapter exists; positions outside the adapter's range are
        // ignored as well.
        if (panelPager == null || pagerAdapter == null) {
            return;
        }

        if (position >= 0 && position < pagerAdapter.getCount()) {
            currentPage = position;

            updateHomeSelectButton();
            pageIndicator.setActiveMarker(currentPage);

            final PanelFragment panelFragment = (PanelFragment) pagerAdapter.getFragment(currentPage);
            if (panelFragment != null && panelFragment.getPanel() != null) {
                // Send out widget set in this panel.
                ArrayList<ComponentName> componentNames = new ArrayList<>();
                // Items of type 5 are collected as widgets, and a report is sent only when the
                // page holds at least one.
                for (int item_pos = 0; item_pos < panelFragment.getPanel().getChildCount(); item_pos++) {
                    LauncherItem item = panelFragment.getPanel().getViewable(item_pos);
                    if (item != null && item.getItemType() == 5) { // widget
                        componentNames.add(((WidgetItem) item).getComponentName());
                    }
                }

                if (componentNames.size() > 0) {
                    // Send out widget event in current panel
                    WidgetReport.send("widgets_in_panel", componentNames);
                }
            }

            // In overview mode each live panel fragment is told the new current page, so it can
            // update its long-click behaviour.
            if(overviewMode) {
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    PanelFragment panel = (PanelFragment) pagerAdapter.getFragment(i);
                    if (panel != null) {
                        panel.updateLongClickListener(currentPage);
                    }
                }
            }
        }
    }

    @Override
    public void setShouldRefresh(boolean shouldRefresh) {
        // Block descendant focus and hide this container from accessibility
        final ViewGroup v = (ViewGroup) getView().getParent();
        // The hidden state is undone when setUserVisibleHint(true) makes the same parent focusable
        // before its descendants and visible to accessibility.
        v.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // Super class will refresh this container.
        super.setShouldRefresh(shouldRefresh);
    }

    public View getDockItemViewAt(int column, int row) {
        //first fetch the item
        PanelCollection panels = LayoutManager.getInstance().getDock();
        // The dock has one panel, so index 0 is always used.
        LauncherItem item = panels.getPanel(0).getViewableAt(column, row);
        return dock.findViewForItem(item);
    }

    /**
     * The parameter name is reversed: true turns animations off for the next visibility change.
     */
    public void setAnimationsDisabled(boolean animate) {
        animationsDisabled = animate;
    }

    @Override
    public void releaseContent() {
        // Listeners are cleared in overview mode so dock taps and pager gestures do nothing while
        // pages are zoomed out.
        dock.setOnItemLongClickListener(null);
        dock.setOnItemClickListener(null);
        dock.setOnGestureListener(null);

        getView().setOnGenericMotionListener(null);
        panelPager.setOnTouchListener(null);
    }

    @Override
    public void onRefreshEvent(ContainerType type) {

        // A desktop refresh rebuilds the adapters and then scrolls to the home panel, while a dock
        // refresh rebuilds only the dock; other container types are ignored.
        switch (type) {
            case DOCK:
                setupDock();
                break;
            case DESKTOP:
                setupDesktopPanels();
                scrollToCurrentPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
    }

    public void setOverviewMode(final boolean overview) {

        // Repeated calls with the same value return at once, so lifecycle code can call it freely.
        if (overviewMode == overview) {
            return;
        }

        overviewMode = overview;

        final View desktopContainer = getActivity().findViewById(R.id.desktop_container);

        final PanelCollection panels = getPanels();

        // The blank panel is added and then removed once each animation ends, leaving the panel
        // list's contents as they were.
        final GridPanel emptyPanel = new GridPanel.Builder().build();

        if (overview) {

            releaseContent();

            // With clipping off, the neighbouring scaled pages can draw outside their own bounds
            // and show at the sides.
            panelPager.setClipChildren(false);

            overviewBar.setAlpha(0f);

            int overlap = getResources().getDimensionPixelSize(R.dimen.viewpager_zoomout_page_gap);

            // Example: a 1000 px wide pager at scale 0.8 with a 40 px overlap gives 1000 * 0.2 -
            // 40 = 160, and the negative margin of -160 pulls the neighbouring pages in by that
            // much.
            final int pageMargin = (int) (pagerWidth * (1 - overviewScale) - overlap);

            ObjectAnimator animateOverview = AnimatorHelper.animateProperty(overviewBar, "alpha", 0.0f, 1.0f);
            Animator animator = AnimatorHelper.animateBackgroundColor(desktopContainer, dimOnColorPanelDrag);
            animator.setInterpolator(new DecelerateInterpolator(1.5f));

            // Page margin, adapter scaling and the home button change only after the dim and bar
            // fade end, so the pages zoom out once the background has dimmed.
            AnimatorSet dimOffAnimator =  AnimatorHelper.createTrackedSet();
            dimOffAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    pageIndicator.setVisibility(View.GONE);
                    dock.setVisibility(View.GONE);
                    overviewBar.setVisibility(View.VISIBLE);

                    panelPager.setPageMargin(-pageMargin);
                    pagerAdapter.setExpanded(true, overviewScale, currentPage);

                    panels.addPanel(emptyPanel);
                    panels.removePanel(emptyPanel);

                    createHomeButtonAnimator(true).start();
                }
            });
            dimOffAnimator.playTogether(animator, animateOverview);
            dimOffAnimator.start();

            // The dock and the indicator slide down by their own heights and fade out at the same
            // time as the dim.
            dock.animate().translationYBy(dock.getHeight()).alpha(0);
            pageIndicator.animate().translationYBy(pageIndicator.getHeight()).alpha(0);
        } else {

            // Leaving overview reattaches input listeners at once, before the exit animation has
            // finished.
            loadContent();

            Animator animator = AnimatorHelper.animateBackgroundColor(desktopContainer, dimOffColor);
            animator.setInterpolator(new DecelerateInterpolator(1.5f));

            // Both views restart from transparent; the dock always fades back in, and the
            // indicator only when there is more than one page.
            pageIndicator.setAlpha(0f);

            dock.setAlpha(0f);

            ObjectAnimator animateOverview = AnimatorHelper.animateProperty(overviewBar, "alpha", 1f, 0.0f);

            AnimatorSet homeAnimator = createHomeButtonAnimator(false);

            AnimatorSet dimOnAnimator = AnimatorHelper.createTrackedSet();
            dimOnAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    overviewBar.setVisibility(View.GONE);
                    pageIndicator.setVisibility(View.VISIBLE);
                    dock.setVisibility(View.VISIBLE);

                    // set expand mode false at the end of the animation
                    pagerAdapter.setExpanded(false, overviewScale, currentPage);
                    // A one-pixel margin is set back rather than the negative overview margin.
                    panelPager.setPageMargin(1);

                    panels.addPanel(emptyPanel);
                    panels.removePanel(emptyPanel);
                }
            });
            dimOnAnimator.playTogether(animator, animateOverview, homeAnimator);
            dimOnAnimator.start();

            if (pagerAdapter.getCount() > 1) {
                pageIndicator.animate().translationYBy(-pageIndicator.getHeight()).alpha(1.0f);
            }
            dock.animate().translationYBy(-dock.getHeight()).alpha(1.0f);

        }
    }

    @Override
    public boolean shouldLoadOnEvent(ContainerType type) {
        // The first desktop event sets up the panels and the first dock event sets up the dock;
        // later events of the same type change nothing.
        if (type == ContainerType.DESKTOP && !desktopReady) {
            setupDesktopPanels();
            desktopReady = true;
            updateHomeSelectButton();
        } else if (type == ContainerType.DOCK && !dockReady) {
            setupDock();
            dockReady = true;
        }

        // With widget popups disabled, both widget flags are set on any call, so loading waits
        // only for the desktop and the dock.
        if (launcherPrefs.isWidgetPopupEnabled()) {
            if (type == ContainerType.WIDGETS_POPUP && !widgetsPopupReady) {
                widgetsPopupReady = true;
            } else if (type == ContainerType.ALL_WIDGETS && !allWidgetsReady) {
                allWidgetsReady = true;
            }
        } else {
            widgetsPopupReady = true;
            allWidgetsReady = true;
        }

        // Returns true only when all four flags are set; for example, desktop and dock events
        // alone are enough only while widget popups are disabled.
        return desktopReady && dockReady && widgetsPopupReady && allWidgetsReady;
    }

    @Override
    public int getPriority() {
        // A busy pager, either scrolling or with a switch queued, returns -3 so that this target
        // loses to others; otherwise it returns the same value as DROP_DUMMY.
        return pendingPageSwitch == null && scrollState == ViewPager.SCROLL_STATE_IDLE ? Integer.MAX_VALUE : -3;
    }

    @Override
    public ColorFilter getColorFilter() {
        return null;
    }

    public int getPagerMeasuredHeight() {
        return panelPager.getMeasuredHeight();
    }

    public int getCellWidth() {
        return cellWidth;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 asks setupDesktopPanels to start on the home panel; saved state restores the page and
        // wallpaper offset written in onSaveInstanceState.
        currentPage = -1;
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("ARG_CURRENT_PAGE");
            wallpaperOffset = savedInstanceState.getFloat("ARG_WALLPAPER_OFFSET");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_desktop, container, false);
        final Resources resources = getResources();
        homeSelectButton = (ImageView) v.findViewById(R.id.home_select_button);
        hintLayout = (HintLayout) v.findViewById(R.id.hint_layout);
        alertView = (AlertView) v.findViewById(R.id.alert_view);
        alertView.setClosedHeight(0);
        desktopLayout = (DesktopLayout) v.findViewById(R.id.desktop_layout);

        dimOnColor = ContextCompat.getColor(getActivity(), R.color.dim_on_color);
        dimOnColorPanelDrag = ContextCompat.getColor(getActivity(), R.color.dim_on_color_Panel_drag);
        dimOffColor = ContextCompat.getColor(getActivity(), R.color.dim_off_color);
        overviewScale = getResources().getInteger(R.integer.overviewScalePercentage) / 100f;

        panelPager = (CustomizeViewPager) v.findViewById(R.id.panel_pager);
        panelPager.addOnPageChangeListener(this);
        panelPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The bounds are read on a later pager message, once the layout is complete, and
                // passed to the drag controller for edge detection.
                panelPager.post(new ResumedRunnable() {
                    @Override
                    public void doRun() {
                        panelPager.getGlobalVisibleRect(visibleRect);
                        DragController.getInstance().applyBounds(visibleRect);
                    }
                });
            }
        });

        scroller = new CustomDurationScroller(panelPager.getContext());

        try {
            // The pager's private scroller field is replaced so its scroll duration can be
            // changed; on failure the default scroller stays and only a warning is logged.
            Field scroller0 = panelPager.getClass().getSuperclass().getDeclaredField("mScroller");
            scroller0.setAccessible(true);
            scroller0.set(panelPager, scroller);
        } catch (NoSuchFieldException e) {
            Logger.warnMessage(e.getMessage());
        } catch (IllegalArgumentException e1) {
            Logger.warnMessage(e1.getMessage());
        } catch (IllegalAccessException e2) {
            Logger.warnMessage(e2.getMessage());
        }

        // Apply overlay paint to the edge effects shown when scrolling past the edge.
        setEdgeEffectOverlay(panelPager, "mLeftEdge");
        setEdgeEffectOverlay(panelPager, "mRightEdge");

        // Reduce the pager's touch slop to a tenth.
        try {
            Field mTouchSlop = panelPager.getClass().getSuperclass().getDeclaredField("mTouchSlop");
            mTouchSlop.setAccessible(true);
            Integer slop = (Integer) mTouchSlop.get(panelPager);
            // The slop is cut to a tenth and truncated; for example, 24 px becomes 2 px, and any
            // slop below 10 px becomes 0, so a swipe starts almost at once.
            slop = (int) ((double) slop * 0.10);
            mTouchSlop.set(panelPager, slop);
        } catch (NoSuchFieldException e) {
            Logger.warnMessage(e.getMessage());
        } catch (IllegalAccessException e1) {
            Logger.warnMessage(e1.getMessage());
        }

        dock = (PositionalGridView) v.findViewById(R.id.dock);
        dock.setContentDescription(LauncherApplication.getContext().getResources().getString(R.string.dock_content_desc));
        dockY = dock.getY();

        itemClickHandler = new ItemClickHandler(getActivity().getFragmentManager(), TAG);

        pageIndicator = (PageIndicator) v.findViewById(R.id.page_indicator);
        pageIndicator.setPageChangeListener(this);
        indicatorY = pageIndicator.getY();

        currentPageNumber = (TextView) v.findViewById(R.id.current_page_number);
        overviewBar = v.findViewById(R.id.overview_bar);

        // The widget button finds the dock child whose tagged item has type 999 and opens the apps
        // popup on the widgets tab from it; it leaves overview mode even when no such child is
        // found.
        v.findViewById(R.id.widget_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dock != null) {
                    ViewableAdapter factory = ((LauncherItemAdapter) dock.getAdapter()).getViewFactory();

                    // find the view of all apps/widget entry point inside the dock
                    View v = null;
                    for(int i = 0; i < dock.getChildCount(); i++) {
                        View childView = dock.getChildAt(i);
                        ItemBase item = (ItemBase) childView.getTag();
                        if(item != null && item.getItemType() == 999) {
                            v = childView;
                            break;
                        }
                    }

                    // Simulate the all apps entry to open it as a popup
                    if(v != null) {
                        PopupTransitions.showAppsPopup(factory.createViewHolder(v, dock, 999), getActivity().getFragmentManager(),
                                getString(R.string.string_available_items_tab_widgets));
                    }
                }

                setOverviewMode(false);
            }
        });
        v.findViewById(R.id.iconpack_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), IconPackGridActivity.class));
                LaunchedActivityReport.send(new ComponentName(getActivity(), IconPackGridActivity.class), ContainerType.DESKTOP.toString(), false);
                setOverviewMode(false);
            }
        });
        v.findViewById(R.id.wallpaper_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this launch is wrapped in a try block; if starting the activity throws, the
                // report is not sent and overview mode stays on.
                try {
                    startActivity(new Intent(getActivity(), WallpaperPickerActivity.class));
                    LaunchedActivityReport.send(new ComponentName(getActivity(), WallpaperPickerActivity.class), ContainerType.DESKTOP.toString(), false);
                    setOverviewMode(false);
                } catch (Exception e) {
                    Logger.errorMessage("Error start WallpaperPickerActivity, err=" + e.getLocalizedMessage());
                }
            }
        });
        v.findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                LaunchedActivityReport.send(new ComponentName(getActivity(), SettingsActivity.class), ContainerType.DESKTOP.toString(), false);
                setOverviewMode(false);
            }
        });

        // Sets the top margin of home select button after we know the actual height of button
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs until the button has a real height, then positions it once in the gap above
                // the scaled pages and removes itself.
                if (homeSelectButton.getHeight() > 0) {
                    // 1. height of main panels
                    double panelHeight = getView().getHeight() - resources.getDimension(R.dimen.overview_mode_bar_height);
                    // 2. empty height above the scaled main panels
                    double remainHeight = (panelHeight - panelHeight * overviewScale) / 2;
                    // 3. subtract the height of the button
                    remainHeight -= homeSelectButton.getHeight();
                    // 4. subtract the margin between home select button and panels
                    remainHeight -= resources.getDimension(R.dimen.home_select_icon_margin);
                    // must be top margin here
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) homeSelectButton.getLayoutParams();
                    // Example: a 1800 px view with a 200 px bar gives 1600 px of panels; at scale
                    // 0.8 the gap is (1600 - 1280) / 2 = 160, and subtracting a 48 px button and a
                    // 16 px margin leaves a top margin of 96.
                    params.setMargins(params.leftMargin, ((Double) remainHeight).intValue(), params.rightMargin, params.bottomMargin);
                    homeSelectButton.setLayoutParams(params);
                    // The button stays hidden until overview mode shows it through
                    // createHomeButtonAnimator.
                    homeSelectButton.setVisibility(View.GONE);
                    // we just need the notice once
                    ViewTreeObserver obers = v.getViewTreeObserver();
                    obers.removeOnGlobalLayoutListener(this);
                }
            }
        });

        // update the dimensions and size of the cells on change of the layout of the panels
        pagerLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only the first page is measured, since all desktop pages share one grid size.
                View page = panelPager.getChildAt(0);
                final PositionalGridView gridView = findPositionalGridView(page);
                if (gridView != null) {
                    cellWidth = gridView.getCellWidth();
                    cellHeight = gridView.getCellHeight();
                    pagerWidth = gridView.getWidth();
                    pagerHeight = gridView.getHeight();
                    // The listener removes itself only once a non-zero cell width is read;
                    // reattachLayoutListener adds it again when the sizes need to be read anew.
                    if (cellWidth > 0) {
                        panelPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Notify region calculator
                        RegionEvent.post(getActivity(), pagerWidth, pagerHeight, cellWidth, cellHeight);
                    }
                }
            }
        };
        panelPager.getViewTreeObserver().addOnGlobalLayoutListener(pagerLayoutListener);

        // set wallpaper offset when the pager is attached to window
        attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The stored offset is reapplied whenever the pager attaches, because a window
                // token is needed to set the wallpaper offset.
                setWallpaperOffset(wallpaperOffset);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        };
        panelPager.addOnAttachStateChangeListener(attachListener);
        // To detect left/right swipes to move panels.
        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            private final int minSwipeDistance = (int) LauncherUtils.dpToPx((float) resources.getInteger(R.integer.ckb_swipe_min_distance));
            private final int maxOffPath = (int) LauncherUtils.dpToPx((float) resources.getInteger(R.integer.ckb_swipe_max_offpath));
            private final int minVelocity = resources.getInteger(R.integer.ckb_swipe_min_velocity);
            @Override
            public boolean onDown(MotionEvent e) {
                resetDesktopLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // A fling with no start event is ignored; for others the pager moves one page when
                // the vertical drift stays within maxOffPath and both the distance and the
                // horizontal speed exceed their minimums.
                if (e1 == null || e2 == null) {
                    return false;
                }
                int page = panelPager.getCurrentItem();
                // Moving past the first or last page is safe, because ViewPager clamps the item
                // passed to setCurrentItem to its valid range.
                if (Math.abs(e1.getY() - e2.getY()) <= maxOffPath) {
                    if(e1.getX() - e2.getX() > minSwipeDistance && Math.abs(velocityX) > minVelocity) {
                        // Move to next right page ...
                        panelPager.setCurrentItem(++page, true);
                    } else if (e2.getX() - e1.getX() > minSwipeDistance && Math.abs(velocityX) > minVelocity) {
                        // Move to next left page ...
                        panelPager.setCurrentItem(--page, true);
                    }
                }
                return true;
            }
        });
        // detect touchpad swipes on the desktop
        genericMotionListener = new View.OnGenericMotionListener(){
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {

                // Touchpad motion switches the scroller to its custom duration; touchListener
                // switches it back for finger swipes.
                if (!scroller.isUseCustomDuration()) {
                    scroller.setUseCustomDuration(true);
                }

                // only handle ViewPager scrolling if there are no modals (dialogs, etc.) being displayed
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    // Only touchpad sources reach the gesture detector, and only while no popup is
                    // on the back stack; an ACTION_UP it handles is reported as a touchpad scroll.
                    if ((event.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) {
                        // this is a touchpad motion
                        boolean handled = detector.onTouchEvent(event);
                        if (handled && MotionEvent.ACTION_UP == event.getAction()) {
                            ActionPerformedEvent.post("ckb_scrolled", ContainerType.DESKTOP.toString());
                        }
                        return handled;
                    }
                }
                return false;
            }
        };
        // When use finger swipes, use the default animation
        touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (scroller.isUseCustomDuration()) {
                    scroller.setUseCustomDuration(false);
                }

                // Always returns false, so the pager still handles the touch itself.
                return false;
            }
        };
        return v;
    }

    @Override
    public void onDestroy() {
        // Clears the adapter's panel callback so it no longer reaches this fragment's views after
        // destruction.
        if (pagerAdapter != null) {
            pagerAdapter.setPanelListener(null);
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        panelPager.getViewTreeObserver().removeOnGlobalLayoutListener(pagerLayoutListener);
        panelPager.removeOnAttachStateChangeListener(attachListener);
        panelPager.removeOnPageChangeListener(this);
        pageIndicator.setPageChangeListener(null);
        dock.setOnItemLongClickListener(null);
        dock.setOnItemClickListener(null);
        dock.setOnGestureListener(null);
        // The panel listener exists only after setupDesktopPanels, hence the desktopReady check;
        // clearListeners then removes every listener on the collection, including ones other code
        // added.
        if (desktopReady && getPanels() != null){
            getPanels().removeListener(panelChangeListener);
            getPanels().clearListeners();
        }
        super.onDestroyView();
    }

    public void onEventMainThread(ReloadRequestEvent event) {
        // A reload request only leaves overview mode, and a refresh event only enters it; the
        // opposite case just logs a warning.
        if (overviewMode) {
            setOverviewMode(false);
        } else {
            Logger.warnMessage("Not in overview mode.");
        }
    }

    public void onEventMainThread(RefreshEvent event) {
        if (!overviewMode) {
            setOverviewMode(true);
        } else {
            Logger.warnMessage("Already in overview mode.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always leaves overview mode and puts the dock and indicator back at their saved
        // positions.
        setOverviewMode(false);
        dock.animate().translationY(dockY).alpha(1.0f);
        if(pagerAdapter == null) {
            pageIndicator.animate().translationY(indicatorY).alpha(1.0f);
        } else {
            // As elsewhere, the indicator stays transparent with one page or none.
            if (pagerAdapter.getCount() > 1) {
                pageIndicator.animate().translationY(indicatorY).alpha(1.0f);
            } else {
                pageIndicator.animate().translationY(indicatorY).alpha(0.0f);
            }
        }

        // Event-bus registration covers exactly the resumed span, matching the register call in
        // onResume.
        LauncherApplication.getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LauncherApplication.getEventBus().register(this);
        // Hints are posted only on devices where the shortcut key handler reports no support.
        if (!KeyEventHandler.isSupported()) {
            HintShowEvent.post(hintLayout, desktopLayout);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (panelPager != null) {
            // Written only while a pager exists; onCreate reads the same two keys back.
            outState.putInt("ARG_CURRENT_PAGE", panelPager.getCurrentItem());
            outState.putFloat("ARG_WALLPAPER_OFFSET", wallpaperOffset);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first visibility state comes from the hint set before the view existed.
        setViewVisible(getUserVisibleHint());
    }

    public int getCellHeight() {
        return cellHeight;
    }

    @Override
    public void onEmptyLongPress() {
        // no activity
    }

    /**
     * Hands the double tap to MainActivity, reports it, and always returns true to consume it.
     */
    @Override
    public boolean onEmptyDoubleTap() {
        ((MainActivity) getActivity()).handleDoubleTap();
        // Send out double tap event to indicate the user perform the double tap action on Desktop
        DoubleTapReport.send();
        return true;
    }

    @Override
    public void onScrollEnd() {
        // The page number fades out 500 ms after scrolling ends, and onPageChanged fades it back
        // in.
        currentPageNumber.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentPageNumber.animate().alpha(0.0f);
            }
        }, 500);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        setViewVisible(isVisibleToUser);

        if (isVisibleToUser) {
            // Let the accessibility service read the content description of the current panel
            if (desktopReady) {
                // The current panel's description is announced only once the adapter exists, that
                // is after the desktop is ready.
                final PanelFragment panelFragment = (PanelFragment) pagerAdapter.getFragment(currentPage);
                if (panelFragment != null) {
                    panelFragment.announceContentDescription();
                }
            }

            // Let this container take focus before its descendants and be read by accessibility
            final ViewGroup focusableView = (ViewGroup) getView().getParent();
            focusableView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            focusableView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        super.setUserVisibleHint(isVisibleToUser);

        final View view = getView().getRootView();
        if (view != null) {

            final View desktopContainer = view.findViewById(R.id.desktop_container);
            final View popupContainer = view.findViewById(R.id.popup_container);

            // The previous visibility animation is cancelled so a quick toggle cannot leave the
            // two containers in mixed dim states.
            visibilityAnimators.cancel();
            visibilityAnimators = new AnimatorSet();

            Resources resources = popupContainer.getResources();
            int dimOffColor = resources.getColor(R.color.dim_off_color);
            int dimOnColor = resources.getColor(R.color.dim_on_color);

            if (isVisibleToUser) { // visible
                // In drag-controller state 0 only the popup container is undimmed; otherwise the
                // desktop container is also dimmed at the same time.
                if (DragController.getInstance().isState(0)) {
                    Animator anim1 = createAnimator(popupContainer, dimOffColor, INITIAL_ANIMATION_DURATION, INITIAL_ANIMATION_INTERPOLATION);
                    visibilityAnimators.play(anim1);
                } else {
                    Animator anim1 = createAnimator(popupContainer, dimOffColor, INITIAL_ANIMATION_DURATION, INITIAL_ANIMATION_INTERPOLATION);
                    Animator anim2 = createAnimator(desktopContainer, dimOnColor, INITIAL_ANIMATION_DURATION, INITIAL_ANIMATION_INTERPOLATION);
                    visibilityAnimators.playTogether(anim1, anim2);
                }
            } else {
                // Hiding dims the popup container in 200 ms with the stronger fade-off
                // interpolation.
                Animator anim1 = createAnimator(popupContainer, dimOnColor, INITIAL_ANIMATION_DURATION - 20, INITIAL_ANIMATION_INTERPOLATION_FADE_OFF);
                visibilityAnimators.play(anim1);
            }

            visibilityAnimators.start();
        }

        // Runs after the animators have been created, so a disabled-animations request applies to
        // this one call only.
        setAnimationsDisabled(false);
    }

    public PanelAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public void resetDesktopState() {
        LayoutManager.getInstance().resetAll();
    }

    void resetDesktopLayout() {
        desktopLayout.reset();
    }

    /**
     * Scrolls to the home panel once the desktop is ready, and resets the desktop layout.
     */
    public void scrollToCurrentPage() {
        // Before the desktop is ready the pager is not moved, but the desktop layout is still
        // reset.
        if(desktopReady) {
            PanelCollection panels = getPanels();
            panelPager.setCurrentItem(panels.getHomePanel().getPageIndex(), true);
        }

        resetDesktopLayout();
    }

    /**
     * Reattaches the global layout listener to the panel pager.
     */
    public void reattachLayoutListener() {
        // Used after the panels change size, since the listener removes itself once it has read a
        // non-zero cell width.
        panelPager.getViewTreeObserver().addOnGlobalLayoutListener(pagerLayoutListener);
    }

    public HintLayout getHintLayout() {
        return hintLayout;
    }

    /**
     * Queued by panel-drag edge hovering with the neighbour page as target; fromPanel is the
     * neighbour and toPanel the panel now on screen.
     */
    private class SwapPanelsRunnable implements Runnable {

        private int targetPage;
        private GridPanel fromPanel;
        private GridPanel toPanel;

        public SwapPanelsRunnable(final int pageNum,
                                  final GridPanel fromPanel,
                                  final GridPanel toPanel){
            this.targetPage = pageNum;
            this.fromPanel = fromPanel;
            this.toPanel = toPanel;
        }

        /**
         * Runs 600 ms after it is posted, so the model is read at that time; a panel with hints
         * enabled in either slot blocks both the swap and the page change.
         */
        @Override
        public void run() {
            // Do not swap the sticky panels
            if (!fromPanel.isHintEnabled() && !toPanel.isHintEnabled()) {
                // swap within the model
                getPanels().swapPanels(fromPanel, toPanel);

                // set the current pager to the new focus
                panelPager.setCurrentItem(targetPage);

            } else {
                Logger.debugMessage("Do not swap the sticky blank panel");
            }
        }
    }

    /**
     * Queued by item-drag edge hovering; it only moves the pager, with the default smooth scroll,
     * and leaves the panel order unchanged.
     */
    private class PageSwitchRunnable implements Runnable {

        private int targetPage;
        public PageSwitchRunnable(final int pageNum) {
            this.targetPage = pageNum;
        }

        @Override
        public void run() {
            // The target was computed when the task was posted and is not checked again, so
            // ViewPager's own clamping applies if the page count has changed since.
            panelPager.setCurrentItem(targetPage);
        }

    }
}
