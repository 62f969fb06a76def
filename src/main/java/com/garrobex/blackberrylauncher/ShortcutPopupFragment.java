package com.garrobex.blackberrylauncher;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrobex.blackberrylauncher.data.GridSize;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.ReloadWidgetsEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.actions.ViewableCleanup;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * Show a popup for a shortcut.
 */
public class ShortcutPopupFragment extends BaseLazyFragment implements View.OnClickListener, LayoutPresenter.ContentCallback, LayoutPresenter.SortCallback
{
    /**
     * The tag is also passed to ItemClickHandler in onCreate.
     */
    public static final String TAG = "aj";
    private Shortcut shortcut;
    private int columnCount = 6;
    private int rowCount = 0;
    private long shortcutId = -1;
    private int shortcutX = -1;
    private int shortcutY = -1;
    private int shortcutWidth = 0;
    private int shortcutHeight = 0;
    private int cellHeight;
    private int cellWidth;
    private FrameLayout popupLayout;
    private LinearLayout contentLayout;
    private ImageView infoIcon;
    private ImageView editIcon;
    private View.OnTouchListener touchListener;
    private PopupShortcutView shortcutsView;
    private PopupAboutView aboutView;
    private PopupNotificationView notificationView = null;

    private DisplayMetrics displayMetrics = null;
    private int statusBarHeight = 0;
    private int indicatorSize = 0;
    private int popupMargin = 0;
    private LayoutPresenter controller;
    protected ItemClickHandler adapter;

    /**
     * Create a new instance of the fragment.
     * 
     * @param shortcutId
     *            the id of the shortcut to show the popup for
     * @param shortcutX
     *            the x position of the shortcut to show the popup for
     * @param shortcutY
     *            the y position of the shortcut to show the popup for
     * @return new ShortcutPopupFragment instance
     */
    public static ShortcutPopupFragment newInstance(final long shortcutId, final int shortcutX, final int shortcutY, final int shortcutWidth,
            final int shortcutHeight)
    {
        // The values go into the argument Bundle so they survive recreation of the fragment. The
        // keys must match the ones onCreate reads back.
        final ShortcutPopupFragment fragment = new ShortcutPopupFragment();
        final Bundle args = new Bundle();
        args.putLong("ARG_SHORTCUT_ID", shortcutId);
        args.putInt("ARG_SHORTCUT_POS_X", shortcutX);
        args.putInt("ARG_SHORTCUT_POS_Y", shortcutY);
        args.putInt("ARG_SHORTCUT_WIDTH", shortcutWidth);
        args.putInt("ARG_SHORTCUT_HEIGHT", shortcutHeight);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Update to the view to apply the popup_background to the content layout.
     *
     * @param aboutView
     *              the android.os.View containing the extra info section for one shortcut.
     * @param shortcutsView
     *              the android.os.View containing all the shortcut options of one shortcut.
     */
    private void applyPopupBackground(View aboutView, View shortcutsView) {
        //If the two views are null then there was an error in the method calling this one.
        if (aboutView == null && shortcutsView == null) {
            Logger.errorMessage("Null views");
            return;
        }
        //If the aboutView is null then there was an error that caused there to be no about view.
        else if (aboutView == null) {
            Logger.errorMessage("Null header view");
            return;
        }

        LauncherPreferences launcherPreferences = LauncherPreferences.getInstance(LauncherApplication.getAppContext());
        //If the shortcutsView is null then there are no shortcuts to be displayed for this application.
        if (shortcutsView == null) {
            if (launcherPreferences.isDarkTheme()) {
                aboutView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_background_dark_theme_rounded_corners_popup));
            } else {
                aboutView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_background_light_theme_rounded_corners_popup));
            }
            //Add bottom margin to the aboutView so that it looks like it is not attached to any other view.
            LinearLayout.LayoutParams aboutLayoutParms = (LinearLayout.LayoutParams) aboutView.getLayoutParams();
            aboutLayoutParms.bottomMargin = LauncherApplication.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.dimen_popup_views_margin);
        } else {
            if (launcherPreferences.isDarkTheme()) {
                aboutView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_background_dark_theme_rounded_corners_popup_header));
                shortcutsView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_background_dark_theme_rounded_corners_popup_shortcuts));
            }
        }
    }

    /**
     * Read the display metrics, the status bar height, the indicator size and the
     * desktop cell size that the popup layout depends on.
     */
    private void readLayoutMetrics()
    {
        // Without an activity nothing is read, and every field keeps its earlier value.
        if (getActivity() == null) {
            return;
        }
        DesktopFragment desktopFragment = (DesktopFragment) getActivity().getFragmentManager().findFragmentByTag(
                DesktopFragment.TAG);
        Resources resources = getResources();
        displayMetrics = resources.getDisplayMetrics();
        // size of the status bar
        statusBarHeight = LauncherUtils.getStatusBarHeight(resources);

        indicatorSize = getResources().getDimensionPixelSize(R.dimen.drag_pager_indicator_size);
        // Cell sizes change only when the desktop fragment is found. Otherwise the values from
        // onCreate or the saved state stay.
        if (desktopFragment != null) {
            cellHeight = desktopFragment.getCellHeight();
            cellWidth = desktopFragment.getCellWidth();
        }

    }

    /**
     * Try to layout the entire popup so it stays minimal but on screen even if
     * we have to position it awkwardly.
     */
    private void layoutPopup() {
        // Metrics and cell sizes are read again on every layout, because this runs again after
        // shortcut changes and reload events.
        readLayoutMetrics();
        // size of the screen
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        // fraction of the popup height placed above the item
        float determineHeightScale = (shortcutsView.shortcutColumns != 0 ? 0.45f : 0.65f);
        columnCount = 6;
        LauncherPreferences preferences = LauncherPreferences.getInstance(LauncherApplication.getAppContext());
        FrameLayout.LayoutParams popupParams = (FrameLayout.LayoutParams) popupLayout.getLayoutParams();
        GridSize iconLayout = preferences.getIconLayout();
        columnCount = iconLayout.getColumns();
        rowCount = iconLayout.getRows();
        // the width needs room for the columns and the indicator
        popupParams.width = Math.max(shortcutsView.shortcutColumns * cellWidth + indicatorSize * 4, screenWidth / 2 + indicatorSize * 4);
        if (notificationView.hasNotifications) {
            popupParams.width = Math.max(popupParams.width, notificationView.getNotificationViewWidth());
        }
        // if screen is too small, keep it 90%
        popupParams.width = Math.min(popupParams.width, Math.round(screenWidth * 0.9f));
        // we want to center the popup on the item's center
        int popupX = shortcutX - popupParams.width / 2;
        // but not let sections be hanging off the edge
        // see if it fits where we want it first
        // height depends on width, need to set that first
        LinearLayout.LayoutParams notifyParams = (LinearLayout.LayoutParams) notificationView.getLayoutParams();
        // The margin is set before measuring, so the measured height includes it.
        notifyParams.bottomMargin = shortcutHeight / 2;
        notificationView.setLayoutParams(notifyParams);

        // measure(0, 0) is UNSPECIFIED in both directions, so the height is the content's natural
        // height at this point.
        popupLayout.measure(0, 0);
        popupParams.height = popupLayout.getMeasuredHeight();
        // just guess at the top edge
        int popupY = shortcutY - Math.round(popupParams.height * determineHeightScale);
        // it doesn't fit below the status bar bottom so put the entire popup above it
        if ((popupY + popupParams.height) > (screenHeight - statusBarHeight)) {
            LinearLayout.LayoutParams notifyRealParms = (LinearLayout.LayoutParams) notificationView.getLayoutParams();
            notifyRealParms.bottomMargin = 5;
            notificationView.setLayoutParams(notifyRealParms);
            if (!notificationView.hasNotifications) {
                notificationView.setVisibility(View.GONE);
            }
            popupLayout.measure(0, 0);
            popupParams.height = popupLayout.getMeasuredHeight();
            popupY = shortcutY - popupParams.height - (shortcutHeight / 4);
        }
        // it doesn't fit so put the entire popup below it
        else if (popupY < statusBarHeight) {
            LinearLayout.LayoutParams notifyRealParms = (LinearLayout.LayoutParams) notificationView.getLayoutParams();
            notifyRealParms.bottomMargin = 5;
            notificationView.setLayoutParams(notifyRealParms);
            if (!notificationView.hasNotifications) {
                notificationView.setVisibility(View.GONE);
            }
            popupLayout.measure(0, 0);
            popupParams.height = popupLayout.getMeasuredHeight();
            popupY = shortcutY + (shortcutHeight / 4);
        }

        // don't let it hang off edge
        if ((popupX + popupParams.width) > (screenWidth - indicatorSize)) {
            popupX = screenWidth - popupParams.width - indicatorSize;
        } else if (popupX < indicatorSize) {
            popupX = indicatorSize;
        }
        int right = popupX + popupParams.width;
        int bottom = popupY + popupParams.height;
        // In RTL layouts the horizontal margins are counted from the right screen edge.
        if (popupLayout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            popupParams.setMargins(screenWidth - popupX, popupY, screenWidth - right, bottom);
        } else {
            popupParams.setMargins(popupX, popupY, right, bottom);
        }
        popupLayout.setLayoutParams(popupParams);
        // The title width follows the popup width, so it is recomputed on each layout.
        aboutView.setTitleMaxWidth(popupParams.width);
    }

    /**
     * Go up the hierarchy and get the parent grid item
     * 
     */
    private GridPanel findHostItem()
    {
        // This walks up the parents until it finds type 1. It returns null when no ancestor has
        // that type.
        ItemBase item = shortcut;
        while (item != null) {
            // item type 1 is a panel
            if (item.getItemType() == 1) {
                break;
            }
            item = item.getParent();
        }

        if (item == null) {
            return null;
        }
        return (GridPanel) item;
    }

    @Override
    public void onShortcutsChanged()
    {
        // The shortcut's intent component is used when it has one. Background and layout are both
        // redone, because the number of shortcuts changes the height.
        Intent overrideIntent = shortcut.getIntent();
        int listItemCount = 0;
        if (overrideIntent != null && overrideIntent.getComponent() != null) {
            listItemCount = shortcutsView.loadShortcuts(overrideIntent.getComponent(), this, controller);
        } else {
            listItemCount = shortcutsView.loadShortcuts(null, this, controller);
        }
        if (listItemCount == 0) {
            applyPopupBackground(aboutView, null);
        } else {
            applyPopupBackground(aboutView, shortcutsView);
        }
        layoutPopup();
    }

    @Override
    public void onItemClick(ViewableAdapter.ViewableHolder holder, int position)
    {
        // The popup is popped before the click is dispatched.
        FragmentManager fm = getFragmentManager();
        fm.popBackStack();
        sendAction(shortcutsView.dataSource.getItems(), holder, position);
    }

    /**
     * Handle a long click on an item of the panel.
     */
    protected boolean handleAction(final GridPanel panel, final ViewableAdapter.ViewableHolder holder, final int position)
    {
        // The accessibility event goes out before the long click is handed to the adapter.
        holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
        return adapter.handleLongClick(panel, holder, position, false);
    }

    @Override
    public void loadContent()
    {
        // This is paired with releaseContent, which detaches the same four things.
        getView().setOnTouchListener(touchListener);
        controller.attach(shortcutsView.contentSource);
        infoIcon.setOnClickListener(this);
        editIcon.setOnClickListener(this);
    }

    /**
     * sub-classes should override this for different actions
     */
    protected void sendAction(GridPanel panel, ViewableAdapter.ViewableHolder holder, int position)
    {
        adapter.handleClick(panel, holder, position);
    }

    @Override
    public boolean onItemLongClick(ViewableAdapter.ViewableHolder holder, int position)
    {
        // A header (type 996) returns false, so the long click is not consumed and the popup stays
        // open.
        ItemBase item = shortcutsView.dataSource.getItems().getChild(position);
        // item type 996 is a header
        if (item.getItemType() == 996) {
            return false;
        }

        final FragmentManager fm = getFragmentManager();
        fm.popBackStack();
        // prepare to respond to updates to this shortcut
        LauncherItem shortcutItem = (LauncherItem) item;
        shortcutItem.setRefresher(new ViewableCleanup(shortcutItem));
        return handleAction(shortcutsView.dataSource.getItems(), holder, position);
    }

    @Override
    public void releaseContent()
    {
        getView().setOnTouchListener(null);
        controller.detach();
        infoIcon.setOnClickListener(null);
        editIcon.setOnClickListener(null);
    }

    @Override
    public void onShortcutsReloaded()
    {
        // Unlike onShortcutsChanged, this reloads the list without redoing the background or the
        // layout.
        Intent overrideIntent = shortcut.getIntent();
        if (overrideIntent != null && overrideIntent.getComponent() != null) {
            shortcutsView.loadShortcuts(overrideIntent.getComponent(), this, controller);
        } else {
            shortcutsView.loadShortcuts(null, this, controller);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v)
    {
        FragmentManager fm = getFragmentManager();
        switch (v.getId()) {
            case R.id.info_icon:
                fm.popBackStack();
                // findHostItem may pass null here when no ancestor is a panel.
                LayoutManager.getInstance().removeItem(findHostItem(), shortcut, 3);
                break;
            case R.id.edit_icon:
                fm.popBackStack();
                AppAppearanceActivity.start(LauncherApplication.getInstance().getContext(), shortcut.getIntent().getComponent(), shortcut.getUserSerial());
                break;
            default:
                Logger.debugMessage(v.toString());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cell sizes are applied in order: first from the saved state, then from the desktop
        // fragment, but only when it reports non-zero values.
        FragmentManager fm = getActivity().getFragmentManager();
        if (getArguments() != null) {
            shortcutId = getArguments().getLong("ARG_SHORTCUT_ID");
            shortcutX = getArguments().getInt("ARG_SHORTCUT_POS_X");
            shortcutY = getArguments().getInt("ARG_SHORTCUT_POS_Y");
            shortcutWidth = getArguments().getInt("ARG_SHORTCUT_WIDTH");
            shortcutHeight = getArguments().getInt("ARG_SHORTCUT_HEIGHT");
        }

        if (savedInstanceState != null) {
            cellHeight = savedInstanceState.getInt("ARG_DESKTOP_CELL_HEIGHT");
            cellWidth = savedInstanceState.getInt("ARG_DESKTOP_CELL_WIDTH");
        }

        final DesktopFragment desk = (DesktopFragment) fm.findFragmentByTag(DesktopFragment.TAG);
        if (desk != null) {
            if (desk.getCellWidth() != 0) {
                cellWidth = desk.getCellWidth();
            }

            if (desk.getCellHeight() != 0) {
                cellHeight = desk.getCellHeight();
            }
        }

        adapter = new ItemClickHandler(fm, TAG);
        // register for events only if we're not already
        if (!LauncherApplication.getEventBus().isRegistered(this)) {
            LauncherApplication.getEventBus().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No view is created unless the id is positive and both coordinates are non-negative.
        if (shortcutId <= 0 || shortcutX < 0 || shortcutY < 0) {
            final String message = "Invalid data to show popup, id=" + shortcutId + ", X=" + shortcutX + ", Y=" + shortcutY;
            Logger.warnMessage(message);
            return null;
        }

        // find the shortcut
        shortcut = (Shortcut) LayoutManager.getInstance().getItemById(shortcutId);
        if (shortcut == null) {
            final String message = "Unable to find Shortcut with ShortcutID: " + shortcutId + ", this fragment should be popped.";
            Logger.errorMessage(message);

            getFragmentManager().popBackStack();
            return null;
        }

        // Create view
        final View v = inflater.inflate(R.layout.fragment_popup, container, false);

        popupLayout = (FrameLayout) v.findViewById(R.id.popup_layout);
        contentLayout = (LinearLayout) v.findViewById(R.id.popup_content);

        aboutView = (PopupAboutView) inflater.inflate(R.layout.popup_about, container, false);
        shortcutsView = (PopupShortcutView) inflater.inflate(R.layout.popup_shortcuts, container, false);
        notificationView = (PopupNotificationView) inflater.inflate(R.layout.popup_notification, container, false);

        shortcut = (Shortcut) LayoutManager.getInstance().getItemById(shortcutId);
        if (shortcut == null) {
            final String message = "Unable to find Shortcut with ShortcutID: " + shortcutId + ", this fragment should be popped.";
            Logger.errorMessage(message);

            getFragmentManager().popBackStack();
        }
        // Each section gets the shortcut and the item size before it is bound and laid out.
        aboutView.shortcut = shortcut;
        aboutView.shortcutWidth = shortcutWidth;
        aboutView.shortcutHeight = shortcutHeight;
        shortcutsView.shortcut = shortcut;
        shortcutsView.shortcutWidth = shortcutWidth;
        shortcutsView.shortcutHeight = shortcutHeight;
        notificationView.shortcut = shortcut;
        notificationView.shortcutWidth = shortcutWidth;
        notificationView.shortcutHeight = shortcutHeight;
        // Notifications load before any layout, so hasNotifications is set by the time layoutPopup
        // reads it.
        notificationView.loadNotifications();

        // The order of addView sets the vertical order: notifications, then about, then shortcuts.
        contentLayout.addView(notificationView);
        contentLayout.addView(aboutView);
        contentLayout.addView(shortcutsView);

        aboutView.bind();

        // The icons are looked up after bind. Their click listeners are attached only in
        // loadContent.
        infoIcon = (ImageView) aboutView.findViewById(R.id.info_icon);
        editIcon = (ImageView) aboutView.findViewById(R.id.edit_icon);

        aboutView.updateActionIcons();

        // a touch down anywhere on the popup's root closes it
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && ShortcutPopupFragment.this.isVisible()) {
                    // pop it here so it closes immediately
                    getFragmentManager().popBackStackImmediate();
                }
                return true;
            }
        };

        // The layout direction follows the locale, which is what the RTL check in layoutPopup
        // reads.
        v.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        v.requestFocus();
        controller = new LayoutPresenter();
        controller.setContentCallback((LayoutPresenter.ContentCallback) this);
        controller.setSortCallback((LayoutPresenter.SortCallback) this);

        int listItemCount = 0;
        Intent overrideIntent = shortcut.getIntent();
        if (overrideIntent != null && overrideIntent.getComponent() != null) {
            listItemCount = shortcutsView.loadShortcuts(overrideIntent.getComponent(), this, controller);
        } else {
            listItemCount = shortcutsView.loadShortcuts(null, this, controller);
        }
        if (listItemCount == 0) {
            applyPopupBackground(aboutView, null);
        } else {
            applyPopupBackground(aboutView, shortcutsView);
        }

        // Above M, layoutPopup runs only from onShortcutsChanged and onEventMainThread.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            layoutPopup();
        }
        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Clearing notificationView here makes onEventMainThread return early after destruction.
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }

        contentLayout = null;
        touchListener = null;
        notificationView = null;
        aboutView = null;
        shortcutsView = null;
        displayMetrics = null;

        if (LauncherApplication.getEventBus().isRegistered(this)) {
            LauncherApplication.getEventBus().unregister(this);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    public void onEventMainThread(final ReloadWidgetsEvent event)
    {
        // The view is null before onCreateView and again after onDestroy.
        if (notificationView == null) {
            // haven't even attached yet
            return;
        }

        notificationView.reloadNotifications();
        // reloading may have changed the width so re-layout the popup
        layoutPopup();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onCreate restores these when the desktop fragment is absent or reports zero.
        outState.putInt("ARG_DESKTOP_CELL_HEIGHT", cellHeight);
        outState.putInt("ARG_DESKTOP_CELL_WIDTH", cellWidth);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
