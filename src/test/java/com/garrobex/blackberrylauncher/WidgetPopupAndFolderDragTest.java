/*
 * Exercises the running home screen with synthetic touch events dispatched to MainActivity. The
 * first test registers two fake widget providers for the contacts app and flings on its icon to
 * open the widget selection. It picks a provider, answers the system bind request, and checks that
 * the popup shows and the widget id is stored both in memory and in the database; a second fling
 * must then open the popup directly. The second test checks that a fling on an app with no
 * providers pushes nothing. The third opens the Tools folder, drags the clock out to cell [3,3],
 * and checks both the live model and the layout reloaded after a restart.
 */
package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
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
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.database.DatabaseEventHandler;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.GridShortcutAdapter;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.LauncherDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The widget popup a vertical fling on a desktop shortcut opens, and an icon dragged out of an
 * open folder, on the running home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetPopupAndFolderDragTest {

    private static void idle(int millis) {
        // Runs the main looper's queued work while advancing its clock by the given time, so
        // delayed callbacks and animations due in that span also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static float[] centre(View view) {
        // Window coordinates are the space the activity's dispatched MotionEvents use; a view at
        // (100, 200) sized 80×60 gives (140, 230).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** A fast downward swipe from the centre of the view. */
    private static void fling(MainActivity activity, View view) {
        float[] at = centre(view);
        long down = SystemClock.uptimeMillis();
        // Every event shares the down time, as one gesture's events must; the meta state is 0.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // Each move goes 30 px down in 10 ms, so a velocity tracker sees about 3000 px/s downward.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, at[0], at[1] + 30, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, at[0], at[1] + 60, 0));
        // The up carries the same time and point as the last move, so the computed speed is not
        // lowered by a pause before release.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, at[0], at[1] + 60, 0));
        // Gives the fragment transaction or animation started by the fling time to complete.
        idle(1000);
    }

    /** The item of the panel that is the given app's icon, or the item with the given title. */
    private static LauncherItem find(GridPanel panel, String name) {
        for (LauncherItem item : panel) {
            // Since && binds tighter than ||, an item matches on its title, or, only when its item
            // type is 0, on its intent's package; the Shortcut cast happens only in that second
            // case.
            if (name.equals(item.getTitle()) || item.getItemType() == 0
                    && name.equals(((Shortcut) item).getIntent().getComponent().getPackageName())) {
                // The first match in the panel's iteration order wins; null comes back when
                // nothing matches.
                return item;
            }
        }
        return null;
    }

    private static void addWidgetProvider(String packageName, String className) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // Only the fields set here exist; the provider component and the application's package
        // name tie the provider to the app.
        info.provider = new ComponentName(packageName, className);
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = packageName;
        info.providerInfo.name = className;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = packageName;
        info.minWidth = 100;
        info.minHeight = 100;
        // Registers the provider for the current user's profile, so lookups made for that profile
        // return it.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvidersForProfile(Process.myUserHandle(), info);
    }

    /**
     * Whether the widgets list, which the start fills in the background, holds these providers.
     * Providers of earlier tests may stay listed: the model outlives each test's Application.
     */
    static boolean widgetsListed(String... providerClasses) {
        // Every item of the all-widgets panel is cast to WidgetProviderItem.
        List<String> listed = new ArrayList<>();
        for (LauncherItem item : LayoutManager.getInstance().getAllWidgetsPanel()) {
            listed.add(((WidgetProviderItem) item).getProviderInfo().provider.getClassName());
        }
        // containsAll lets extra providers stay listed and fails only if one asked for is absent.
        return listed.containsAll(List.of(providerClasses));
    }

    /** The shortcut as the database holds it. */
    private static Shortcut savedShortcut(long id) {
        // Reads from the database rather than the in-memory model, so the tests can check what was
        // persisted.
        PanelCollection desktop = LauncherDatabaseHelper.getInstance().loadItem(ContainerType.DESKTOP);
        return (Shortcut) desktop.findItemById(id);
    }

    @Test
    public void flingOnAnAppWithWidgetsListsThemAndTheChosenOneShowsInThePopup() throws Exception {
        // Two providers of the same package give the selection list two entries to choose from.
        addWidgetProvider("com.android.contacts", "com.android.contacts.Favourites");
        addWidgetProvider("com.android.contacts", "com.android.contacts.QuickContact");
        MainActivity activity = MainActivityTest.startHome();
        // The widgets list is filled in the background after the start.
        AllItemsPanelTest.idleUntil(() -> widgetsListed("com.android.contacts.Favourites", "com.android.contacts.QuickContact"));
        HomeIconsRefreshTest.settle();
        GridPanel home = LayoutManager.getInstance().getDesktop().getHomePanel();
        // Found by package name, since the contacts icon is identified through its intent.
        Shortcut contacts = (Shortcut) find(home, "com.android.contacts");

        fling(activity, MainActivityTest.homeGrid(activity).findViewForItem(contacts));

        // The fling must have opened the selection fragment, looked up here by its tag.
        WidgetSelectFragment select = (WidgetSelectFragment) activity.getFragmentManager().findFragmentByTag(WidgetSelectFragment.TAG);
        assertNotNull(select);
        RecyclerView list = (RecyclerView) select.getView().findViewById(R.id.widgets_view);
        GridPanel listed = ((GridShortcutAdapter) list.getAdapter()).getItems();
        List<String> providers = new ArrayList<>();
        for (LauncherItem item : listed) {
            providers.add(((WidgetProviderItem) item).getProviderInfo().provider.getClassName());
        }
        // Exactly two entries: the selection must hold both of this app's providers and nothing
        // else.
        assertEquals(2, providers.size());
        assertTrue(providers.containsAll(List.of("com.android.contacts.Favourites", "com.android.contacts.QuickContact")));

        // The launcher may not bind widgets by itself: the system asks the user, who allows it.
        shadowOf(LauncherApplication.getInstance().getWidgetIdAllocator()).setAppWidgetIdToAllocate(7);
        // Choosing the first provider makes the launcher request a widget id and start the
        // system's bind request for a result.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1000);
        Intent bind = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        // The id is read back from the bind intent rather than assumed to be the 7 set above.
        int appWidgetId = bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Binds the id in the shadow manager, as the system would after the user allowed it,
        // before the result arrives and the launcher acts on the bound id.
        shadowOf(AppWidgetManager.getInstance(activity)).bindAppWidgetId(appWidgetId,
                (ComponentName) bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        // The result must name the intent that was started, so the same bind intent is passed
        // back.
        shadowOf(activity).receiveResult(bind, Activity.RESULT_OK, null);
        idle(1000);

        assertNotNull(activity.getFragmentManager().findFragmentByTag(WidgetPopupFragment.TAG));
        // The in-memory shortcut has the id at once, while the database write is polled for, up to
        // 50 × 100 ms.
        assertEquals(appWidgetId, contacts.getPopupWidgetId());
        Shortcut saved = savedShortcut(contacts.getId());
        for (int i = 0; i < 50 && saved.getPopupWidgetId() != appWidgetId; i++) {
            Thread.sleep(100);
            saved = savedShortcut(contacts.getId());
        }
        assertEquals(appWidgetId, saved.getPopupWidgetId());

        // Closed, the next fling shows the chosen widget at once.
        activity.getFragmentManager().popBackStackImmediate();
        // Lets the back-stack pop and its animation finish before the absence check.
        idle(1000);
        assertNull(activity.getFragmentManager().findFragmentByTag(WidgetPopupFragment.TAG));
        // The same shortcut object is flung again; having a stored popup widget id now, it must
        // open the popup without the selection.
        fling(activity, MainActivityTest.homeGrid(activity).findViewForItem(contacts));
        assertNotNull(activity.getFragmentManager().findFragmentByTag(WidgetPopupFragment.TAG));
        assertNull(activity.getFragmentManager().findFragmentByTag(WidgetSelectFragment.TAG));
    }

    @Test
    public void flingOnAnAppWithoutWidgetsOpensNothing() throws Exception {
        // Only contacts gets a provider here, so the calendar icon has none to offer.
        addWidgetProvider("com.android.contacts", "com.android.contacts.Favourites");
        MainActivity activity = MainActivityTest.startHome();
        HomeIconsRefreshTest.settle();
        GridPanel home = LayoutManager.getInstance().getDesktop().getHomePanel();

        fling(activity, MainActivityTest.homeGrid(activity).findViewForItem(find(home, "com.android.calendar")));

        // An empty back stack shows that the fling opened no fragment.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void clockDraggedOutOfTheFolderTakesTheEmptyCell() throws Exception {
        // The controller is kept so that the activity can be paused, stopped and destroyed later
        // to imitate a restart.
        ActivityController<MainActivity> controller = MainActivityTest.startHomeController();
        MainActivity activity = controller.get();
        // The database's writer is process-wide and outlives an earlier test's Application: it
        // marks this one's database as changed, as in a started process (else a restart within
        // the hour reloads the default layout).
        ReflectionHelpers.setField(DatabaseEventHandler.getInstance(), "mDataManager",
                LauncherPreferences.getInstance(activity));
        GridPanel home = LayoutManager.getInstance().getDesktop().getHomePanel();
        // The folder is found by its title, "Tools".
        FolderItem tools = (FolderItem) find(home, "Tools");
        PositionalGridView grid = MainActivityTest.homeGrid(activity);
        float[] at = centre(grid.findViewForItem(tools));
        CloneDropTest.touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // A tap (down then up at the same point) opens the folder's fragment.
        CloneDropTest.touch(activity, MotionEvent.ACTION_UP, at[0], at[1]);
        FolderFragment folder = (FolderFragment) activity.getFragmentManager().findFragmentByTag(FolderFragment.TAG);
        PositionalGridView folderGrid = (PositionalGridView) folder.getView().findViewById(R.id.panel_grid_view);
        // The clock is looked up on the folder's first page.
        LauncherItem clock = find(tools.getContents().getPanel(0), "com.android.deskclock");

        // Lifted, the image's centre (which picks the cell) lies off the finger: move the finger so
        // the centre comes over cell [3,3], well outside the folder.
        float[] from = centre(folderGrid.findViewForItem(clock));
        CloneDropTest.touch(activity, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // The finger stays down for 2 s so that the hold starts the drag and the floating image
        // exists as R.id.drag_view.
        idle(2000);
        View image = activity.findViewById(R.id.drag_view);
        // dx and dy are the offset of the image's centre from the finger; an image translated to
        // 100 with width 80 has its centre at 140, so a finger at 120 gives dx 20.
        float dx = image.getTranslationX() + image.getWidth() / 2f - from[0];
        float dy = image.getTranslationY() + image.getHeight() / 2f - from[1];
        int[] origin = new int[2];
        grid.getLocationInWindow(origin);
        // 3.5 cells from the grid's origin is the middle of column 3; subtracting dx makes the
        // image's centre land there, e.g. origin 0, cell width 100, dx 20 gives a finger x of 330
        // and an image centre of 350.
        float toX = origin[0] + grid.getCellWidth() * 3.5f - dx;
        float toY = origin[1] + grid.getCellHeight() * 3.5f - dy;
        // A midway move before the final one makes the drag travel in steps.
        CloneDropTest.touch(activity, MotionEvent.ACTION_MOVE, (from[0] + toX) / 2, (from[1] + toY) / 2);
        CloneDropTest.touch(activity, MotionEvent.ACTION_MOVE, toX, toY);
        idle(1000);
        // After the pause lets pending drag work run, the same point is reported again just before
        // release.
        CloneDropTest.touch(activity, MotionEvent.ACTION_MOVE, toX, toY);
        CloneDropTest.touch(activity, MotionEvent.ACTION_UP, toX, toY);
        // Gives the drop, the model update and its animation time to finish.
        idle(3000);

        // assertSame shows the very object moved out of the folder, not a copy, now fills cell
        // [3,3].
        assertSame(clock, home.getViewableAt(3, 3));
        assertNull(tools.getContents().findItemById(clock.getId()));

        // Started again, the home screen reads the layout back from the database.
        controller.pause().stop().destroy();
        // Waits up to 5 s for the database to record the clock in row 3 before starting again.
        for (int i = 0; i < 50 && savedShortcut(clock.getId()).getCellY() != 3; i++) {
            Thread.sleep(100);
        }
        MainActivityTest.startHome();
        home = LayoutManager.getInstance().getDesktop().getHomePanel();
        // After the restart the items are new objects loaded from the database, so they are
        // compared by id.
        assertEquals(clock.getId(), home.getViewableAt(3, 3).getId());
        for (LauncherItem item : home) {
            // Items of type 4 are cast to FolderItem here; none may still hold the clock.
            if (item.getItemType() == 4) {
                assertNull(((FolderItem) item).getContents().findItemById(clock.getId()));
            }
        }
    }
}
