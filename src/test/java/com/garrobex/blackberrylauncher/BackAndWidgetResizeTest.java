/*
 * Starts the home activity under Robolectric and drives it with key events and touches dispatched
 * to the activity, checking open fragments, the desktop layer's resize frame and the widget
 * records. The widget test registers a resizable provider with the shadow AppWidgetManager;
 * placeFromTheList then opens the all-items panel through AllItemsPanelTest, drags the provider's
 * list entry onto a home cell, grants the bind request the launcher starts and returns the placed
 * item. Widgets are checked both in the LayoutManager model and, through saved, in the stored
 * desktop, polling with idleUntil where writes happen in the background.
 */
package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.ShortcutAdapter;
import com.garrobex.common.database.LauncherDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Back on the home screen closes what is open above the desktop; a widget placed from the widgets
 * list shows its resize frame, the frame's handles resize it, and a touch outside it closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackAndWidgetResizeTest {

    /**
     * Used both to register the provider and to match placed widgets in widgetAt and in the bind
     * step.
     */
    private static final ComponentName PROVIDER =
            new ComponentName("com.example.resizable", "com.example.resizable.Widget");

    @Test
    public void backClosesAnOpenFolderAndTheHomeScreenStays() {
        MainActivity activity = MainActivityTest.startHome();
        GridPanel panel = LayoutManager.getInstance().getDesktop().getHomePanel();
        // The tapped item must open a folder, since the next line expects a FolderFragment.
        MainActivityTest.tap(activity, MainActivityTest.homeGrid(activity).findViewForItem(
                MainActivityTest.firstOfType(panel, 4)));
        assertNotNull(activity.getFragmentManager().findFragmentByTag(FolderFragment.TAG));

        // A full press, down then up, followed by a one-second idle so the fragment's removal has
        // run before the checks.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(activity.getFragmentManager().findFragmentByTag(FolderFragment.TAG));
        // The same press must not also finish the activity.
        assertFalse(activity.isFinishing());
    }

    /** A widget provider of an app without activities, 1x1 and resizable both ways. */
    private static void installResizableProvider() {
        // Minimum and resize sizes of 1 let the widget fit a single cell and shrink to it, and
        // RESIZE_BOTH lets the frame's handles change the width.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = PROVIDER;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = PROVIDER.getPackageName();
        info.providerInfo.name = PROVIDER.getClassName();
        info.providerInfo.nonLocalizedLabel = "Test Resizable";
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = PROVIDER.getPackageName();
        info.providerInfo.applicationInfo.uid = Process.myUid();
        info.minWidth = 1;
        info.minHeight = 1;
        info.minResizeWidth = 1;
        info.minResizeHeight = 1;
        info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Registered both in the general list and for the current user, so the provider is found
        // whichever query the launcher uses.
        shadowOf(manager).addInstalledProvider(info);
        shadowOf(manager).addInstalledProvidersForProfile(Process.myUserHandle(), info);
    }

    /** The provider's entry in the widgets list, once it is shown. */
    private static View providerView(AvailableItemsFragment available) {
        // Only an AllWidgetsFragment with a view is searched; until its list has an adapter and
        // laid-out children, the method returns null, which callers poll with idleUntil.
        for (android.app.Fragment tab : available.getChildFragmentManager().getFragments()) {
            RecyclerView list = tab instanceof AllWidgetsFragment && tab.getView() != null
                    ? (RecyclerView) tab.getView().findViewById(R.id.widgets_view) : null;
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getChildCount(); i++) {
                // Children are recycled views, so each is mapped to its adapter position before
                // its item is read.
                int position = list.getChildAdapterPosition(list.getChildAt(i));
                LauncherItem item = ((ShortcutAdapter) list.getAdapter()).getItems().getViewable(position);
                if (item != null && "Test Resizable".equals(item.getTitle())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /**
     * Matches on provider and cell, returning null when no such widget is on the panel.
     */
    private static WidgetItem widgetAt(GridPanel panel, int cellX, int cellY) {
        for (LauncherItem item : panel) {
            if (item instanceof WidgetItem && PROVIDER.equals(((WidgetItem) item).getComponentName())
                    && item.getCellX() == cellX && item.getCellY() == cellY) {
                return (WidgetItem) item;
            }
        }
        return null;
    }

    /** The window point at the centre of a home panel cell. */
    private static float[] cellCentre(MainActivity activity, int cellX, int cellY) {
        // Adds the cell's centre to the grid's window position: with cell width 100 and grid at x
        // 20, cell 2 gives 20 + 100 × 2.5 = 270.
        int[] grid = new int[2];
        MainActivityTest.homeGrid(activity).getLocationInWindow(grid);
        return new float[] {grid[0] + activity.getCellWidth() * (cellX + 0.5f),
                grid[1] + activity.getCellHeight() * (cellY + 0.5f)};
    }

    /**
     * Down and up at one point with no idle between, so it lands as a tap rather than a long
     * press.
     */
    private static void tap(MainActivity activity, float[] at) {
        CloneDropTest.touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        CloneDropTest.touch(activity, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /**
     * Drags the provider from the widgets list onto a home panel cell and allows the binding in
     * the system's dialog; returns the placed widget.
     */
    private static WidgetItem placeFromTheList(MainActivity activity, int cellX, int cellY) throws Exception {
        // After opening the panel, the pager is switched to page 1 without animation, and the
        // provider's entry is awaited there.
        AvailableItemsFragment available = AllItemsPanelTest.openAllItems(activity);
        ((ViewPager) available.getView().findViewById(R.id.available_items_pager)).setCurrentItem(1, false);
        AllItemsPanelTest.idleUntil(() -> providerView(available) != null);
        float[] from = WidgetPopupAndFolderDragTest.centre(providerView(available));

        // A long press lifts the provider, which is then dropped on the cell.
        CloneDropTest.touch(activity, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Two seconds of looper time with no movement lets the long-press timeout elapse, so the
        // following moves drag the lifted provider.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        float[] to = cellCentre(activity, cellX, cellY);
        // A midpoint move before the final one gives the drag a path across the screen rather than
        // a single jump.
        CloneDropTest.touch(activity, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
        CloneDropTest.touch(activity, MotionEvent.ACTION_MOVE, to[0], to[1]);
        CloneDropTest.touch(activity, MotionEvent.ACTION_UP, to[0], to[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The launcher may not bind widgets itself: the user allows it in the system's dialog.
        ShadowActivity.IntentForResult bind = shadowOf(activity).getNextStartedActivityForResult();
        // The drop must have started the system's bind request; the shadow then binds the id from
        // its extra to the provider, and an OK result is delivered as if the user had allowed it.
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        shadowOf(AppWidgetManager.getInstance(activity))
                .bindAppWidgetId(bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), PROVIDER);
        shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_OK, new Intent());
        // Three seconds let the launcher add the bound widget to the home panel before it is
        // looked up by cell.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return widgetAt(LayoutManager.getInstance().getDesktop().getHomePanel(), cellX, cellY);
    }

    /** The widget as launcher_model.db holds it. */
    private static WidgetItem saved(WidgetItem widget) {
        // Reloads the desktop container from the database and finds the widget by id; null until
        // the write has happened.
        return (WidgetItem) LauncherDatabaseHelper.getInstance().loadItem(ContainerType.DESKTOP)
                .findItemById(widget.getId());
    }

    @Test
    public void widgetDraggedFromTheListShowsAResizeFrameWhoseHandleWidensItAndATouchOutsideClosesIt() throws Exception {
        // Installed before startHome so the widgets list, filled after the start, includes the
        // provider.
        installResizableProvider();
        MainActivity activity = MainActivityTest.startHome();
        // The widgets list is filled in the background after the start.
        AllItemsPanelTest.idleUntil(() -> WidgetPopupAndFolderDragTest.widgetsListed(PROVIDER.getClassName()));
        HomeIconsRefreshTest.settle();
        // Dropped on the first cell of the home panel's fourth row, below the top band.
        WidgetItem widget = placeFromTheList(activity, 0, 3);
        assertNotNull(widget);
        assertEquals(0, widget.getCellX());
        assertEquals(3, widget.getCellY());
        // The record is written in the background, so it is polled before its fields are checked.
        AllItemsPanelTest.idleUntil(() -> saved(widget) != null);
        assertEquals(3, saved(widget).getCellY());
        assertEquals(1, saved(widget).getSpanX());
        DesktopLayout layer = (DesktopLayout) activity.findViewById(R.id.desktop_layout);
        // isDragging stays true while the resize frame is shown, and the frame is the layer's
        // first child, wrapping the placed widget's host view.
        assertTrue(layer.isDragging());
        ResizableWidgetFrame frame = (ResizableWidgetFrame) layer.getChildAt(0);
        assertSame(widget.getHostView(), frame.getWidgetView());

        // The right handle (the frame's second child) dragged by one cell.
        float[] handle = WidgetPopupAndFolderDragTest.centre(frame.getChildAt(1));
        // Dragging the right handle by one cell width in two half steps widens the widget from
        // span 1 to 2, while its left cell stays 0.
        float cell = activity.getCellWidth();
        CloneDropTest.touch(activity, MotionEvent.ACTION_DOWN, handle[0], handle[1]);
        CloneDropTest.touch(activity, MotionEvent.ACTION_MOVE, handle[0] + cell / 2, handle[1]);
        CloneDropTest.touch(activity, MotionEvent.ACTION_MOVE, handle[0] + cell, handle[1]);
        CloneDropTest.touch(activity, MotionEvent.ACTION_UP, handle[0] + cell, handle[1]);

        // The model is checked right after the release with no idle, so it must change on the
        // touch itself; the stored record is polled.
        assertEquals(2, widget.getSpanX());
        assertEquals(0, widget.getCellX());
        AllItemsPanelTest.idleUntil(() -> saved(widget).getSpanX() == 2);
        assertEquals(2, saved(widget).getSpanX());
        assertEquals(0, saved(widget).getCellX());

        // A tap right of the frame, on an empty cell, closes it.
        assertTrue(layer.isDragging());
        // Cell (4, 3) is in the widget's row, to the right of its two cells at 0 and 1, so the tap
        // lands outside the frame on an empty cell.
        tap(activity, cellCentre(activity, 4, 3));
        assertFalse(layer.isDragging());

        // A tap on the dock's all-apps button, below a new widget's frame, closes the frame and
        // opens the all-items panel.
        placeFromTheList(activity, 2, 4);
        assertTrue(layer.isDragging());
        assertNull(activity.getFragmentManager().findFragmentByTag(AvailableItemsFragment.SOURCE_TAG));
        PositionalGridView dock = (PositionalGridView) activity.findViewById(R.id.dock);
        // A single tap on the dock button must both close the frame and reach the button, which
        // opens the panel.
        tap(activity, WidgetPopupAndFolderDragTest.centre(
                dock.findViewForItem(MainActivityTest.firstOfType(LayoutManager.getInstance().getDock().getPanel(0), 999))));
        assertFalse(layer.isDragging());
        AllItemsPanelTest.idleUntil(() ->
                activity.getFragmentManager().findFragmentByTag(AvailableItemsFragment.SOURCE_TAG) != null);
        assertNotNull(activity.getFragmentManager().findFragmentByTag(AvailableItemsFragment.SOURCE_TAG));
    }
}
