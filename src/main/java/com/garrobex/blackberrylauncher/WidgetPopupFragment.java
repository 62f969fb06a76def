package com.garrobex.blackberrylauncher;

import android.app.FragmentManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.garrobex.blackberrylauncher.events.DelayedRunnableEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.common.Logger;

/**
 * Shows a desktop widget's host view in a popup sized from the desktop dimensions passed to
 * newInstance. It closes itself on a background tap, when it is paused, or when the owning
 * shortcut becomes disabled.
 */
public class WidgetPopupFragment extends BaseLazyFragment {
    public final static String TAG = "ay";

    /* Properties and constants */
    // the fragment argument containing the shortcut item unique ID
    private final static String ARG_SHORTCUT_ITEM_ID = "ARG_SHORTCUT_ITEM_ID";
    // the fragment argument containing the widget item unique ID
    private final static String ARG_WIDGET_ITEM_ID = "ARG_WIDGET_ITEM_ID";
    // the fragment argument containing the available width for the widget
    private final static String ARG_DESKTOP_GRID_WIDTH = "ARG_DESKTOP_GRID_WIDTH";
    // the fragment argument containing the available height for the widget
    private final static String ARG_DESKTOP_HEIGHT = "ARG_DESKTOP_HEIGHT";
    // the fragment argument containing the cell width to be used by the widget
    private final static String ARG_DESKTOP_CELL_WIDTH = "ARG_DESKTOP_CELL_WIDTH";
    // the fragment argument containing the cell height to be used by the widget
    private final static String ARG_DESKTOP_CELL_HEIGHT = "ARG_DESKTOP_CELL_HEIGHT";

    // unique Id to represent the associated shortcut Item
    private long shortcutItemId = -1;
    // unique Id to represent the Widget Item to show in the popup window
    private long widgetItemId = -1;
    // available width for the widget
    private int desktopGridWidth = -1;
    // available height for the widget
    private int desktopHeight = -1;
    // desktop cell width
    private int desktopCellWidth = -1;
    // desktop cell height
    private int desktopCellHeight = -1;

    private Shortcut shortcutItem;
    private WidgetItem widgetItem;

    /* Views */
    // parent for the widget
    private ViewGroup widgetContainer;
    // click event listener to close the popup panel
    private View.OnClickListener closeClickListener;
    // the overflow menu options
    private ImageView menuButton;
    // the click listener for the menu button
    private View.OnClickListener menuClickListener;
    // the pop-up menu instance
    private PopupMenu popupMenu;

    // listener for shortcut item changes
    private Completable itemChangeListener = new Completable() {
        @Override
        public void onComplete() {
            // Only registered once onInitData has resolved shortcutItem and the shortcut has a
            // parent panel, and removed in onDestroyView, so shortcutItem is set whenever this
            // runs.
            if (!shortcutItem.hasWidgets()) {
                // the shortcut has no Widget associated to it, there is no reason to show
                // it any more
                Logger.debugMessage("The shortcut has not Widget associated.");
                // check if it is necessary to close this fragment
                if (isResumed()) {
                    // the FragmentManager is still available and the
                    // fragment is visible then attempt to close the view
                    final FragmentManager fragmentManager = getFragmentManager();
                    // The manager is captured before posting because getFragmentManager returns
                    // null once the fragment is detached, which can happen before the posted
                    // runnable runs.
                    if (fragmentManager != null) {
                        // post to a view to ensure it is executed on the UI thread
                        widgetContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                // commit the removal of the fragment
                                fragmentManager.popBackStack();
                            }
                        });
                    } else {
                        Logger.debugMessage("No fragment manager found," +
                                " ignore the change it.");
                    }
                }
            }
        }
    };

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param shortcutItemId unique ID of the shortcut item, this will allow this fragment to access to the
     *                       actual ShortcutItem
     * @param widgetItemId   unique ID of the widget item associated to the shortcut item
     * @param desktopWidth   width of the screen to show the widget
     * @param desktopHeight  height of the screen to show the widget
     * @param cellWidth      width of a desktop cell
     * @param cellHeight     height of a desktop cell
     * @return a new instance of WidgetPopupFragment
     */
    public static WidgetPopupFragment newInstance(long shortcutItemId, long widgetItemId,
                                                  int desktopWidth, int desktopHeight,
                                                  int cellWidth, int cellHeight) {
        // All six values go into the arguments bundle rather than fields, so they are restored
        // when the system re-creates the fragment; onCreate reads them back.
        WidgetPopupFragment fragment = new WidgetPopupFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SHORTCUT_ITEM_ID, shortcutItemId);
        args.putLong(ARG_WIDGET_ITEM_ID, widgetItemId);
        args.putInt(ARG_DESKTOP_GRID_WIDTH, desktopWidth);
        args.putInt(ARG_DESKTOP_HEIGHT, desktopHeight);
        args.putInt(ARG_DESKTOP_CELL_WIDTH, cellWidth);
        args.putInt(ARG_DESKTOP_CELL_HEIGHT, cellHeight);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the overflow popup on the first tap and reuses it afterwards. One editor is
     * created with it and shared by both actions; onDestroyView dismisses and nulls the popup, so
     * a new view gets a new popup and editor.
     */
    private void showOverflowMenu() {
        // check if the popup for the overflow menu options exist
        if (popupMenu == null) {
            // Create a new popup for the Widget menu button
            final LayoutManager layoutManager = LayoutManager.getInstance();
            final ItemModelEditor editor = layoutManager.createEditor();
            final MainActivity activity = ((MainActivity) getActivity());
            popupMenu = new PopupMenu(activity, menuButton, Gravity.END);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        // Id 1 is the extra item added below, present only when the widget's
                        // package has more than one widget provider.
                        case (1): { // Delete just this shortcut item.
                            shortcutItem.setPopupWidgetId(0L);
                            editor.updateItem(shortcutItem);
                            editor.dropItem(widgetItem, layoutManager.getWidgetsPopupPanel());
                            editor.commit();

                            // The host view is released and the fragment popped synchronously, so
                            // the popup is already gone when the delayed shortcut deletion runs.
                            activity.releaseHostView(widgetItem);
                            // clean up this fragment
                            getFragmentManager().popBackStackImmediate();

                            // Runs 500 ms after the pop. It uses the captured activity and
                            // shortcutItem rather than fragment state, because the fragment may be
                            // detached by then.
                            DelayedRunnableEvent.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.deleteShortcut(shortcutItem);
                                }
                            }, 500L);

                            return true;
                        }
                        // This path hides the shortcut instead of deleting it, and schedules no
                        // delayed deletion.
                        case (R.id.action_disable_widget_popup): { // Delete the widget from the
                            // desktop.
                            shortcutItem.setVisible(false);
                            editor.updateItem(shortcutItem);
                            editor.dropItem(widgetItem, layoutManager.getWidgetsPopupPanel());
                            editor.commit();

                            activity.releaseHostView(widgetItem);

                            // clean up this fragment
                            getFragmentManager().popBackStackImmediate();
                            return true;
                        }
                        default: {
                            // the option was not found
                            return false;
                        }
                    }
                }
            });

            // inflate the popup menu options
            popupMenu.getMenuInflater().inflate(R.menu.menu_widget_selection, popupMenu.getMenu());
            // check if this shortcut is associated to a widget provided by an application that
            // has other widgets, this will help the user to remove only the widget that is
            // located in the desktop and not all the widgets
            String packageName = null;
            // packageName stays null when the shortcut has no intent or no component, and then the
            // single-widget option is never offered.
            if (shortcutItem.getIntent() != null && shortcutItem.getIntent().getComponent() != null) {
                packageName = shortcutItem.getIntent().getComponent().getPackageName();
            }

            if (packageName != null) {
                // Counts providers from the same package in the all-widgets panel. The cast
                // assumes every item there is a WidgetProviderItem.
                int widgetCount = 0;
                for (LauncherItem item : layoutManager.getAllWidgetsPanel()) {
                    WidgetProviderItem widgetProvider = (WidgetProviderItem) item;
                    if (widgetProvider.getProviderInfo().provider.getPackageName().equals(packageName)) {
                        widgetCount++;

                        // The loop breaks at the second match, so the option is added at most
                        // once. Its order of Menu.FIRST + 99 sorts it after inflated items with
                        // lower orders.
                        if (widgetCount > 1) {
                            // This package contains multiple widgets. Give the user an option to just delete this one.
                            popupMenu.getMenu().add(0, 1, Menu.FIRST + 99, R.string.action_menu_select_widget_popup);
                            break;
                        }
                    }
                }
            }
        }

        // show the popup menu options
        popupMenu.show();
    }

    @Override
    public void onInitData() {
        // If either id no longer resolves, only a warning is logged and the container stays empty.
        LayoutManager layoutManager = LayoutManager.getInstance();
        widgetItem = (WidgetItem) layoutManager.getItemById(widgetItemId);
        shortcutItem = (Shortcut) layoutManager.getItemById(shortcutItemId);

        if (widgetItem != null && shortcutItem != null) {
            // get the host view associated to the item
            AppWidgetHostView hostView = ((MainActivity) getActivity()).createHostView(widgetItem);

            // check the associated container to this fragment
            if (widgetContainer.getChildCount() > 0) {
                // the current container has at least one child, this may imply that recovery from
                // a configuration changed or the same widget is selected from previous Intent this
                // can be tested checking if the current container has the requested widget
                if (widgetContainer.getChildAt(0) == hostView) {
                    // this is a fast track since the same fragment is being displayed again
                    // do not process anything, it is assumed every was set up in the previous
                    // execution
                    return;
                } else {
                    // Remove all Views from the parent container.
                    widgetContainer.removeAllViewsInLayout();
                    // a different widget is expected to be shown, remove the current view and
                    // allow this method to re-create the widget
                }
            }

            if (hostView != null) {
                AppWidgetProviderInfo appWidgetInfo = widgetItem.getHostView().getAppWidgetInfo();
                Resources r = getActivity().getResources();
                // The navigation bar height is looked up by its framework resource name. Example:
                // grid width 1080 with a 32 px margin gives 1080 - 64 = 1016; height 1800 minus a
                // 126 px bar gives 1674.
                int navBarHeightId = r.getIdentifier("navigation_bar_height", "dimen", "android");
                int containerWidth = desktopGridWidth -
                        (2 * r.getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                int containerHeight = desktopHeight - r.getDimensionPixelSize(navBarHeightId);

                int actualWidth;
                int actualHeight;

                //Calculate the dimensions of the widget in pixels, as restricted by the popup.
                DisplayMetrics metrics = r.getDisplayMetrics();
                // minWidth and minHeight are treated as dp and converted to pixels; the int cast
                // truncates.
                actualWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appWidgetInfo.minWidth, metrics);
                actualHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appWidgetInfo.minHeight, metrics);

                //If the widget is larger than the maximum size for the popup, scale it down to be the maximum size for the
                //popup with the same aspect ratio.
                if (actualWidth > containerWidth || actualHeight > containerHeight) {
                    float scale;
                    // Scaling uses one factor for both axes, so the aspect ratio is kept. Example:
                    // container 1000x1600 (ratio 0.625) and widget 1200x600 (ratio 2.0); the
                    // container ratio is smaller, so width limits: scale 1000/1200 ≈ 0.833 gives
                    // 1000x500.
                    if (((float) containerWidth / containerHeight) > ((float) actualWidth / actualHeight)) {
                        // restrict the view by height
                        scale = (float) containerHeight / actualHeight;
                    } else {
                        // restrict the view by width
                        scale = (float) containerWidth / actualWidth;
                    }

                    actualWidth = (int) (actualWidth * scale);
                    actualHeight = (int) (actualHeight * scale);
                }

                //If the final dimensions are less than a grid square, set them to be a grid square.
                if (actualWidth < desktopCellWidth) {
                    // The cell size is a floor applied after scaling, so it wins over the
                    // container limit when they conflict.
                    actualWidth = desktopCellWidth;
                }
                // A widget spanning more than one row is raised to the full container height; a
                // one-row widget is raised only to one cell. Both checks only raise values, never
                // lower them.
                if (actualHeight < (widgetItem.getSpanY() > 1 ? containerHeight : desktopCellHeight)) {
                    actualHeight = (widgetItem.getSpanY() > 1 ? containerHeight : desktopCellHeight);
                }

                //Resize the widget if the widget allows resizing.
                switch (appWidgetInfo.resizeMode) {
                    // Only the three exact modes match. A mode of 0 (no resizing) leaves the
                    // widget bounds untouched. The second pair of values lets the resizable axis
                    // grow to the container while the other axis stays at the computed size.
                    case AppWidgetProviderInfo.RESIZE_HORIZONTAL:
                        widgetItem.setWidgetBounds(actualWidth, actualHeight,
                                containerWidth, actualHeight);
                        break;

                    case AppWidgetProviderInfo.RESIZE_VERTICAL:
                        widgetItem.setWidgetBounds(actualWidth, actualHeight,
                                actualWidth, containerHeight);
                        break;

                    case AppWidgetProviderInfo.RESIZE_BOTH:
                        widgetItem.setWidgetBounds(actualWidth, actualHeight,
                                containerWidth, containerHeight);
                        break;
                }

                // reset margins and padding
                hostView.setPadding(0, 0, 0, 0);

                // create the layout parameters
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(actualWidth, actualHeight);

                // Add the view to the parent view the layout parameters for scaling
                widgetContainer.addView(hostView, layoutParams);

                // Add a listener for the shortcut to be removed from the panel
                if (shortcutItem.getParent() != null) {
                    ((GridPanel) shortcutItem.getParent()).addListener(itemChangeListener);
                }
            } else {
                Logger.debugMessage("No AppWidgetHostView found, unable to display widget: "
                        + widgetItem.getTitle());
            }
        } else {
            Logger.warnMessage("Unable to find Widget with WidgetItemId: "
                    + widgetItemId + ", shortcutItemId: " + shortcutItemId);
        }
    }

    @Override
    public void loadContent() {
        // attach closing listener to the container
        getView().setOnClickListener(closeClickListener);
        // Must stay paired with releaseContent, which clears both listeners again.
        menuButton.setOnClickListener(menuClickListener);

    }

    @Override
    public void releaseContent() {
        // detach click listeners
        getView().setOnClickListener(null);
        menuButton.setOnClickListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps -1, so onCreateView builds no view.
        if (getArguments() != null) {
            shortcutItemId = getArguments().getLong(ARG_SHORTCUT_ITEM_ID);
            widgetItemId = getArguments().getLong(ARG_WIDGET_ITEM_ID);
            desktopGridWidth = getArguments().getInt(ARG_DESKTOP_GRID_WIDTH);
            desktopHeight = getArguments().getInt(ARG_DESKTOP_HEIGHT);
            desktopCellWidth = getArguments().getInt(ARG_DESKTOP_CELL_WIDTH);
            desktopCellHeight = getArguments().getInt(ARG_DESKTOP_CELL_HEIGHT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cell sizes are not checked here; a zero cell size only makes the minimum clamps in
        // onInitData do nothing.
        if (shortcutItemId > 0 && widgetItemId > 0 && desktopGridWidth > 0 && desktopHeight > 0) {
            // there are parameters, the values should be valid when the instances of the
            // this fragment is created using the newInstance method
            // show the container for the widget
            View view = inflater.inflate(R.layout.fragment_widget_popup, container, false);

            // find the container of the widget
            widgetContainer = (ViewGroup) view.findViewById(R.id.widget_container);

            // Set an OnClickListener to close the popup when the background is clicked.
            closeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clean up this fragment
                    getFragmentManager().popBackStack();
                }
            };

            menuButton = (ImageView) view.findViewById(R.id.widget_menu);
            menuClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOverflowMenu();
                }
            };
            return view;
        } else {
            Logger.warnMessage("Invalid data to show widget, widgetItemId=" + widgetItemId +
                    ", shortcutId=" + shortcutItemId +
                    ", width=" + desktopGridWidth +
                    ", height=" + desktopHeight);
            // No view is built, so widgetContainer and menuButton remain unset.
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // remove widget Host View from this Fragment but ensure it is not destroyed since it
        // may need to come back
        if (widgetItem != null && widgetItem.getHostView() != null) {
            // create a bitmap and attach it to the parent, when the host view is released
            // no image is left, therefore create an image and place it in the container
            // in the same size as the widget and on the same positions of the actual widget
            View hostView = widgetItem.getHostView();
            // Width and height are zero if the host view was never laid out. Bitmap.createBitmap
            // rejects non-positive sizes, hence the guard below.
            int width = hostView.getWidth();
            int height = hostView.getHeight();

            if (width > 0 && height > 0) {
                // ARGB_8888 uses 4 bytes per pixel; a 1000x500 widget costs 2,000,000 bytes.
                Bitmap widgetBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(widgetBmp);
                hostView.draw(bitmapCanvas);
                widgetContainer.setBackground(new BitmapDrawable(hostView.getResources(), widgetBmp));
            }
            // A View can have only one parent, so the host view must leave this container before
            // it can be shown elsewhere.
            widgetContainer.removeView(widgetItem.getHostView());
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Looks up the same parent panel that the listener was added to, so the registration does
        // not outlive the view.
        if (shortcutItem != null) {
            final GridPanel panel = (GridPanel) shortcutItem.getParent();
            if (panel != null) {
                panel.removeListener(itemChangeListener);
            }
        }

        // Nulling forces showOverflowMenu to rebuild the menu, the package check and the editor for the
        // next view.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // check if the fragment was around and is visible, this is to avoid recreation of
        // the view while the parent activity is in background
        if (isResumed()) {
            // Pops whenever the activity leaves the foreground while this is visible, so the popup
            // is not re-created when the app resumes.
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
        }
        super.onPause();
    }

}
