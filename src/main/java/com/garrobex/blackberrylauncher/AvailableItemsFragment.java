/*
 * Shows a three-page pager of apps, widgets and quick actions with a tab strip, a collapsed search
 * box and a settings button, and registers itself as a drag-and-drop target. onCreate reads the
 * requested tab name, onCreateView inflates the layout, tints the icons, builds the pager adapter
 * and its page listener, and builds a touchpad gesture listener, and onInitData then moves to the
 * requested tab. loadContent and releaseContent attach and detach the click and generic-motion
 * listeners, so they need onCreateView to have run first. While the user pages, toolbar scroll
 * changes are added to per-tab offsets, and an offset is cleared once its tab accepts it.
 */
package com.garrobex.blackberrylauncher;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.transition.Transition;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.ActionPerformedEvent;
import com.garrobex.blackberrylauncher.events.LaunchedActivityReport;
import com.garrobex.blackberrylauncher.events.PauseReport;
import com.garrobex.blackberrylauncher.events.ResumeReport;
import com.garrobex.blackberrylauncher.events.TargetEvent;
import com.garrobex.blackberrylauncher.events.hints.HintHideEvent;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.PopupTransitions;
import com.garrobex.blackberrylauncher.viewable.PanelPagerAdapter;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.widget.uihints.HintLayout;

import java.util.ArrayList;
import java.util.List;

public class AvailableItemsFragment extends DropTargetFragment
        implements View.OnClickListener, DragController.DropTarget {

    /**
     * Every BaseTabFragment passes this value to its ItemClickHandler in onCreate.
     */
    public static final String SOURCE_TAG = "d";
    private static final String ARG_OPEN_TAB_NAME = "ARG_OPEN_TAB_NAME";
    /**
     * False re-arms the offset clearing in onPageScrolled, which sets it back to true after one
     * pass.
     */
    private boolean scrollHandled = true;
    private ToolbarScrollingCoordinatorLayout coordinatorLayout;
    private View searchBox;
    private ScrollView toolbarScrollView;
    private View.OnGenericMotionListener genericMotionListener;
    private PanelPagerAdapter tabAdapter;
    /**
     * Index of the left-hand visible page, as last reported by onPageScrolled.
     */
    private int currentPosition;
    /**
     * Holds one entry per pager page, zero-filled in onCreateView, with the toolbar scroll change
     * built up by tabs that were not selected while paging.
     */
    private List<Integer> tabScrollOffsets;
    /**
     * Toolbar scroll position at the last non-idle page scroll state, used as the baseline for the
     * next delta.
     */
    private int lastScrollY;
    private String openTabName;
    private ViewPager viewPager;
    /**
     * Stays -1 until onCreateView reads the pager's current item. The entry at this index is
     * skipped when deltas are added.
     */
    private int lastSelectedTab = -1;
    private TabLayout tabLayout;
    private ImageButton settingsButton;

    private HintLayout hintLayout;

    /**
     * A null or empty name is not stored in the arguments, so openTabName stays null.
     */
    public static AvailableItemsFragment newInstance(final String initTabName) {
        final AvailableItemsFragment fragment = new AvailableItemsFragment();
        final Bundle args = new Bundle();
        if (initTabName != null && initTabName.length() > 0) {
            args.putString(ARG_OPEN_TAB_NAME, initTabName);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This also assigns searchBox and settingsButton, which loadContent dereferences, so it must
     * run first. In the dark theme every compound drawable and the settings icon get the tint.
     * Otherwise the tint list is cleared.
     */
    private void applyIconTint(final View view) {
        searchBox = view.findViewById(R.id.search_box_collapsed);
        settingsButton = (ImageButton) view.findViewById(R.id.settings_action_button);

        final LauncherPreferences pref
                = LauncherPreferences.getInstance(LauncherApplication.getAppContext());
        // Resolved once and used for both the search box drawables and the settings icon.
        final int tintColor = android.support.v4.content.ContextCompat.getColor(getActivity(),
                R.color.dark_theme_all_items_toolbar_content_color);

        // The search_box_collapsed view in the layout must be a TextView, or this cast fails.
        final TextView textView = (TextView) searchBox;
        // Relative compound drawables come back as start, top, end and bottom, and empty slots are
        // null and skipped.
        for (final Drawable drawable : textView.getCompoundDrawablesRelative()) {
            if (drawable != null) {
                if (pref.isDarkTheme()) {
                    drawable.setTint(tintColor);
                } else {
                    drawable.setTintList(null);
                }
            }
        }

        if (pref.isDarkTheme()) {
            settingsButton.getDrawable().setTint(tintColor);
        } else {
            settingsButton.getDrawable().setTintList(null);
        }
    }

    @Override
    public void onInitData() {
        // A negative or out-of-range index leaves the pager on its current page.
        final int index = tabAdapter.indexOfTitle(openTabName);
        if (index >= 0 && index < tabAdapter.getCount()) {
            viewPager.setCurrentItem(index);
        }
    }

    public void forwardNestedScroll(final int dy) {
        // Reports dy to the coordinator as consumed vertical scroll, with no target child and
        // every other amount zero.
        coordinatorLayout.onNestedScroll(null, 0, dy, 0, 0);
    }

    /* ====================================================================== *\
    DropTarget
    \* ====================================================================== */

    @Override
    public void onDragStateChanged(final int state, final DragSession dragSession) {
        // Both handled states post their work to a Handler on the current thread, so it runs after
        // this drag callback returns.
        switch (state) {
            case 4:
                new Handler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the runnable runs, because the fragment can be
                                // detached or paused between the post and the run.
                                final Activity activity = getActivity();
                                if (activity != null) {
                                    final FragmentManager fragmentManager = activity
                                            .getFragmentManager();
                                    if (fragmentManager != null && isResumed()) {
                                        fragmentManager.popBackStack();
                                    }
                                }
                            }
                        }
                );
                break;
            case 1:
            case 6:
                new Handler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Resets every layout through the LayoutManager singleton.
                                LayoutManager.getInstance().resetAll();
                            }
                        });
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void loadContent() {
        settingsButton.setOnClickListener(this);
        searchBox.setOnClickListener(this);
        viewPager.setOnGenericMotionListener(genericMotionListener);
    }

    @Override
    public void releaseContent() {
        settingsButton.setOnClickListener(null);
        searchBox.setOnClickListener(null);
        viewPager.setOnGenericMotionListener(null);
    }

    @Override
    public int getPriority() {
        // The largest int, so no target can report a higher priority than this fragment.
        return Integer.MAX_VALUE;
    }

    public boolean isOpaque() {
        return true;
    }

    @Override
    public ColorFilter getColorFilter() {
        // No color filter is applied.
        return null;
    }

    /* ====================================================================== *\
    OnClickListener
    \* ====================================================================== */

    @Override
    public void onClick(final View view) {
        // Only the two views that loadContent gives this listener are expected here. Any other id
        // is logged.
        switch (view.getId()) {
            case R.id.search_box_collapsed:
                PopupTransitions.showSearchPopup(view, getFragmentManager());
                break;
            case R.id.settings_action_button:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                // The launch is reported only after startActivity, with ALL_APPS as the container
                // and false as the last argument.
                LaunchedActivityReport.send(new ComponentName(getActivity(), SettingsActivity.class),
                        ContainerType.ALL_APPS.toString(), false);
                break;
            default:
                Logger.warnMessage("Unexpected onClick event from " + view);
                break;
        }
    }

    /* ====================================================================== *\
    Fragment
    \* ====================================================================== */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debugCaller();

        if (getArguments() != null) {
            // Yields null when newInstance got no name.
            openTabName = getArguments().getString(ARG_OPEN_TAB_NAME);
        }

        // Arms the first onPageScrolled to clear offsets.
        scrollHandled = false;
        // Created here and zero-filled in onCreateView, which runs after onCreate.
        tabScrollOffsets = new ArrayList<>();
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_available_items,
                container, false);
        // The root of the layout must be a ToolbarScrollingCoordinatorLayout.
        coordinatorLayout = (ToolbarScrollingCoordinatorLayout) rootView;

        // Runs first because it assigns searchBox and settingsButton.
        applyIconTint(rootView);
        hintLayout = (HintLayout) rootView.findViewById(R.id.hint_layout);
        toolbarScrollView = (ScrollView) rootView.findViewById(R.id.toolbar_scrollview);
        lastScrollY = toolbarScrollView.getScrollY();

        viewPager = (ViewPager) rootView.findViewById(R.id.available_items_pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.available_items_tabs);

        registerTarget(this);

        // Pages are added in this order, apps at 0, widgets at 1 and quick actions at 2. Their
        // titles are what indexOfTitle and onPageSelected match against.
        tabAdapter = new PanelPagerAdapter(getActivity(), getChildFragmentManager(), viewPager);
        tabAdapter.addPage(AppsFragment.class, null, getString(R.string.string_available_items_tab_apps));
        tabAdapter.addPage(AllWidgetsFragment.class, null, getString(R.string.string_available_items_tab_widgets));
        tabAdapter.addPage(QuickActionsFragment.class, null, getString(R.string.string_available_items_tab_quick_actions));

        tabLayout.setupWithViewPager(viewPager);

        lastSelectedTab = viewPager.getCurrentItem();
        // Gives one zero offset per page, three here.
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            tabScrollOffsets.add(0);
        }

        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(final int state) {

                        // When paging starts or settles, the toolbar's scroll change since the
                        // last such event is added to every tab except the one selected before.
                        // For example, with lastScrollY 0, scrollY 40, lastSelectedTab 0 and
                        // offsets [0,0,0], the offsets become [0,40,40].
                        if (state != ViewPager.SCROLL_STATE_IDLE) {
                            final int scrollY = toolbarScrollView.getScrollY();
                            final int deltaY = scrollY - lastScrollY;
                            lastScrollY = scrollY;
                            for (int i = 0; i < tabScrollOffsets.size(); i++) {
                                if (i == lastSelectedTab) {
                                    continue;
                                }
                                final int tabOffset = tabScrollOffsets.get(i);
                                tabScrollOffsets.set(i, tabOffset + deltaY);
                            }
                            Logger.debugMessage(tabScrollOffsets.toString());

                            // A state change with no scroll movement does not re-arm the clearing,
                            // but returning to idle always does.
                            if (deltaY != 0) {
                                scrollHandled = false;
                            }
                            // The page selected now becomes the one skipped on the next change.
                            lastSelectedTab = viewPager.getCurrentItem();
                        } else {
                            scrollHandled = false;
                        }

                    }

                    @Override
                    public void onPageScrolled(
                            final int position,
                            final float positionOffset,
                            final int positionOffsetPixels) {
                        currentPosition = position;

                        // This runs once per re-arm. It covers the page at position and the next
                        // page, capped at tabAdapter.getCount() - 1. An offset is zeroed only when that
                        // page's isItemSelectable accepts it, and pages whose fragment is still
                        // null are skipped.
                        if (!scrollHandled) {
                            final int selectedIndex = currentPosition;
                            final int neighbourIndex
                                    = Math.min(currentPosition + 1, tabAdapter.getCount() - 1);
                            final BaseTabFragment selectedTab
                                    = (BaseTabFragment) tabAdapter.getFragment(selectedIndex);

                            if (selectedTab != null) {
                                if (tabScrollOffsets.get(selectedIndex) != 0 && selectedTab
                                        .isItemSelectable(tabScrollOffsets.get(selectedIndex))) {
                                    tabScrollOffsets.set(selectedIndex, 0);
                                }
                            }

                            final BaseTabFragment neighbourTab
                                    = (BaseTabFragment) tabAdapter.getFragment(neighbourIndex);

                            if (neighbourTab != null) {
                                if (tabScrollOffsets.get(neighbourIndex) != 0 && neighbourTab
                                        .isItemSelectable(
                                                tabScrollOffsets.get(neighbourIndex))) {
                                    tabScrollOffsets.set(neighbourIndex, 0);
                                }
                            }

                            // Disarmed until the next scroll state change re-arms it.
                            scrollHandled = true;
                        }
                    }

                    @Override
                    public void onPageSelected(final int position) {
                        // Matched by title text, so the event is posted every time the quick
                        // actions page is selected.
                        if (getString(R.string.string_available_items_tab_quick_actions)
                                .equals(tabAdapter.getTitle(position))) {
                            // report that the quick actions tab was selected
                            TargetEvent.post(
                                    TargetEvent.Target.TARGET_SHORTCUTS_TAB_IN_ALL_ITEMS);
                        }
                    }
                }
        );

        // Only touchpad events sent through genericMotionListener reach this detector.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    // Read once, when onCreateView builds this listener. Distance and off-path are
                    // converted from dp to pixels, and velocity is used as read.
                    private final Resources resources = getActivity().getResources();
                    private final int swipeMinDistance = (int) LauncherUtils
                            .dpToPx(resources
                                    .getInteger(R.integer.ckb_swipe_min_distance));
                    private final int swipeMaxOffpath = (int) LauncherUtils
                            .dpToPx(resources
                                    .getInteger(R.integer.ckb_swipe_max_offpath));
                    private final int swipeMinVelocity = resources
                            .getInteger(R.integer.ckb_swipe_min_velocity);

                    @Override
                    public boolean onFling(
                            final MotionEvent motionEvent1,
                            final MotionEvent motionEvent2,
                            final float velocityX,
                            final float velocityY) {
                        // Either event can be null, and then no swipe is detected.
                        if (motionEvent1 == null || motionEvent2 == null) {
                            return false;
                        }

                        final int currentIndex = viewPager.getCurrentItem();

                        // Counts as a swipe only if horizontal velocity is larger than vertical
                        // and the vertical drift is within swipeMaxOffpath. For example, a start x
                        // of 300 and an end x of 100 gives 200, which pages forward if it exceeds
                        // swipeMinDistance and the speed exceeds swipeMinVelocity.
                        if (Math.abs(velocityX) > Math.abs(velocityY)
                                && Math.abs(motionEvent1.getY() - motionEvent2.getY())
                                <= swipeMaxOffpath) {
                            // Right to Left swipe
                            if (motionEvent1.getX() - motionEvent2.getX() > swipeMinDistance
                                    && Math.abs(velocityX) > swipeMinVelocity) {
                                // ViewPager clamps the index, so swiping past the last or first
                                // page leaves it in place.
                                viewPager.setCurrentItem(currentIndex + 1, true);
                                return true;
                            }

                            // Left to Right swipe
                            else if (motionEvent2.getX() - motionEvent1.getX() > swipeMinDistance
                                    && Math.abs(velocityX) > swipeMinVelocity) {
                                viewPager.setCurrentItem(currentIndex - 1, true);
                                return true;
                            }
                        }

                        return false;
                    }
                });

        genericMotionListener = new View.OnGenericMotionListener() {

            @Override
            public boolean onGenericMotion(
                    final View view,
                    final MotionEvent motionEvent) {

                final int source = motionEvent.getSource();

                // Acts only when the back stack holds exactly one entry. Otherwise the event is
                // consumed and nothing is done.
                if (getFragmentManager().getBackStackEntryCount() != 1) {
                    return true;
                }

                // Requires every bit of SOURCE_TOUCHPAD in the event source.
                if ((source & InputDevice.SOURCE_TOUCHPAD)
                        == InputDevice.SOURCE_TOUCHPAD) {
                    if (gestureDetector.onTouchEvent(motionEvent)) {
                        // Only ACTION_UP events that the detector consumed are reported.
                        if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                            ActionPerformedEvent.post(
                                    "ckb_scrolled",
                                    ContainerType.ALL_APPS.toString());
                        }
                        return true;
                    }
                }

                // Non-touchpad events, and events the detector did not consume, go on to default
                // handling.
                return false;
            }
        };

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter from the pager before the view is torn down.
        viewPager.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        PauseReport.send();
    }

    @Override
    public void onResume() {
        super.onResume();
        ResumeReport.send();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Disable the return transition animation once stopped.
        final Transition transition = getReturnTransition();
        if (transition != null) {
            transition.setDuration(0);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Matches the view's visibility to the current user-visible hint.
        setViewVisible(getUserVisibleHint());

        final int index = tabAdapter.indexOfTitle(getString(R.string.string_available_items_tab_quick_actions));
        if (index != -1) {
            // Takes the first child of the tab strip as the container of tab views, in adapter
            // order. The quick actions tab view becomes the anchor for the hint event.
            final View item = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(index);

            HintHideEvent.post(hintLayout, item);
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        // Visibility is updated before the hint is stored by super.
        setViewVisible(isVisibleToUser);

        super.setUserVisibleHint(isVisibleToUser);
    }
}
