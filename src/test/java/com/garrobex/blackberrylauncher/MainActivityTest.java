/*
 * Starts the launcher's home screen under Robolectric the way Android does, from a HOME intent,
 * and checks what the user sees and does there: the desktop's views, tapping icons and page
 * markers, a folder closed by a second HOME intent, a long-press drag, and the hover image drawn
 * during drops. startHomeController first resets process-wide singletons and model flags, then
 * builds and shows the activity and waits for the model, so each test starts from a freshly loaded
 * default layout. The static helpers find views and items and send touches through the activity;
 * several are also called from other test classes.
 */
package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.model.ItemModelBuilder;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.LauncherDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen as Android starts it: MainActivity from the HOME intent.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A single intent is reused both for starting the activity and for delivering a repeated HOME
     * to a running one.
     */
    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    public static ActivityController<MainActivity> startHomeController() {
        // The model, its database and the preferences are process-wide and outlive a test's app,
        // and an earlier test may have changed the layout: start as a newly started process does.
        ReflectionHelpers.setStaticField(LauncherDatabaseHelper.class, "instance", null);
        // Dropping the preferences singleton and its listener makes the next getInstance build
        // them again from this test's application.
        ReflectionHelpers.setStaticField(LauncherPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(LauncherPreferences.class, "changeListener", null);
        LauncherApplication.getInstance().getAppCache().clear();
        // The builder can be null when no model has been built yet in this process, so the resets
        // below only apply to one that exists.
        ItemModelBuilder builder = LauncherApplication.getLauncherModel().getItemModelBuilder();
        if (builder != null) {
            // Leaving resumePending set from an earlier activity could let a stale resume step run
            // against the new one.
            ReflectionHelpers.setField(builder, "resumePending", false);
            // Clearing the data helper's listeners keeps callbacks from an earlier test's activity
            // from receiving this test's model events.
            ReflectionHelpers.setField(ReflectionHelpers.getField(builder, "dataHelper"), "dataListeners", null);
        }
        // With isLoaded back to false, the isLoaded assertion in homeIntentOpensTheDesktop only
        // passes if this start reloads the model.
        ReflectionHelpers.setField(LayoutManager.getInstance(), "isLoaded", false);
        HomeScreenShotTest.installDefaultApps();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, HOME);
        // setup() runs create, start and resume, and visible() attaches the window so views are
        // laid out and have real sizes and window positions for touch().
        controller.setup().visible();
        // Returns only after the model is loaded, so callers can read panels and views at once.
        HomeScreenShotTest.waitForModel();
        return controller;
    }

    static MainActivity startHome() {
        return startHomeController().get();
    }

    /** The home panel's page and its grid. */
    static PositionalGridView homeGrid(MainActivity activity) {
        GridPanel panel = LayoutManager.getInstance().getDesktop().getHomePanel();
        // Panels map to pager pages through getPageIndex, and the adapter hands back the fragment
        // that holds that page.
        PanelFragment page = (PanelFragment) desktop(activity).getPagerAdapter().getFragment(panel.getPageIndex());
        return (PositionalGridView) page.getView().findViewById(R.id.panel_grid_view);
    }

    /** The first app shortcut on the panel. */
    static Shortcut firstApp(GridPanel panel) {
        for (LauncherItem item : panel) {
            // Type 0 items are cast to Shortcut; a shortcut whose intent has no explicit component
            // is skipped, so the result can always be launched by component.
            if (item.getItemType() == 0 && ((Shortcut) item).getIntent().getComponent() != null) {
                return (Shortcut) item;
            }
        }
        return null;
    }

    /**
     * Returns the first item in the panel's iteration order with that type, or null if there is
     * none.
     */
    static LauncherItem firstOfType(GridPanel panel, int type) {
        for (LauncherItem item : panel) {
            if (item.getItemType() == type) {
                return item;
            }
        }
        return null;
    }

    /** A touch at the centre of the view, sent to the activity as Android sends it. */
    static void touch(MainActivity activity, View view, int action) {
        int[] at = new int[2];
        // Window coordinates are what dispatchTouchEvent expects, so the event reaches the view
        // through the normal hit testing; for a 80x60 view at window (100, 200) the touch lands at
        // (140, 230).
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Down and up get separate timestamps from separate calls, and the meta state 0 means no
        // modifier keys.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
    }

    static void tap(MainActivity activity, View view) {
        touch(activity, view, MotionEvent.ACTION_DOWN);
        touch(activity, view, MotionEvent.ACTION_UP);
        // Advancing the main looper by one second runs the click and any animations or posted
        // callbacks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static DesktopFragment desktop(MainActivity activity) {
        // The desktop is found by its tag in the framework fragment manager; null means it was
        // never added.
        return (DesktopFragment) activity.getFragmentManager().findFragmentByTag(DesktopFragment.TAG);
    }

    @Test
    public void homeIntentOpensTheDesktop() {
        MainActivity activity = startHome();

        DesktopFragment desktop = desktop(activity);
        assertNotNull(desktop);
        View root = desktop.getView();
        assertTrue(root.findViewById(R.id.panel_pager) instanceof CustomizeViewPager);
        assertTrue(root.findViewById(R.id.page_indicator) instanceof PageIndicator);
        assertTrue(root.findViewById(R.id.dock) instanceof PositionalGridView);
        // DataAgent's report reached ItemModelBuilder.onInitDone, so the model counts as loaded.
        assertTrue(LayoutManager.getInstance().isLoaded());
        // The pager has one page for each desktop child.
        assertEquals(LayoutManager.getInstance().getDesktop().getChildCount(), desktop.getPagerAdapter().getCount());
    }

    @Test
    public void tapOnADesktopItemStartsItsIntent() {
        MainActivity activity = startHome();

        // The first shortcut on the home panel, as the default layout put it there.
        GridPanel panel = LayoutManager.getInstance().getDesktop().getHomePanel();
        // Type 0 items are shortcuts, so the cast holds whenever one is found.
        Shortcut shortcut = (Shortcut) firstOfType(panel, 0);
        assertNotNull(shortcut);
        View icon = homeGrid(activity).findViewForItem(shortcut);
        assertNotNull(icon);
        tap(activity, icon);

        // Robolectric records activities started from the application instead of running them, so
        // the tap's launch can be read back here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(shortcut.getIntent().getComponent(), started.getComponent());
    }

    @Test
    public void tapOnTheSecondPageMarkerShowsTheSecondPanel() {
        MainActivity activity = startHome();
        DesktopFragment desktop = desktop(activity);
        PageIndicator indicator = (PageIndicator) desktop.getView().findViewById(R.id.page_indicator);
        // The default layout has two panels, so two markers, indexed from 0.
        assertEquals(2, indicator.getChildCount());

        // Tapping marker 1 must move the pager to page 1 and mark that marker active.
        tap(activity, indicator.getChildAt(1));

        CustomizeViewPager pager = (CustomizeViewPager) desktop.getView().findViewById(R.id.panel_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, indicator.getActiveMarkerIndex());
    }

    @Test
    public void itemViewAtOnTheSecondPageIsThatPagesIcon() {
        MainActivity activity = startHome();
        DesktopFragment desktop = desktop(activity);
        tap(activity, ((PageIndicator) desktop.getView().findViewById(R.id.page_indicator)).getChildAt(1));
        // The first item on panel 1 in the panel's iteration order is the one whose cell is looked
        // up below.
        LauncherItem item = LayoutManager.getInstance().getDesktop().getPanel(1).iterator().next();

        // The tutorial finds the icon it points at this way, on the page shown.
        PanelFragment page = (PanelFragment) desktop.getPagerAdapter().getFragment(1);
        View icon = ((PositionalGridView) page.getView().findViewById(R.id.panel_grid_view)).findViewForItem(item);
        assertNotNull(icon);
        // getItemViewAt resolves a cell on the page now shown, so after the switch to page 1 it
        // must return that page's icon view.
        assertSame(icon, desktop.getItemViewAt(item.getCellX(), item.getCellY()));
    }

    @Test
    public void homeIntentClosesAnOpenFolder() {
        ActivityController<MainActivity> controller = startHomeController();
        MainActivity activity = controller.get();
        GridPanel panel = LayoutManager.getInstance().getDesktop().getHomePanel();
        // Type 4 is the item this test taps to get a FolderFragment.
        LauncherItem folder = firstOfType(panel, 4);
        tap(activity, homeGrid(activity).findViewForItem(folder));
        assertNotNull(activity.getFragmentManager().findFragmentByTag(FolderFragment.TAG));

        // A second HOME intent is delivered to the running activity, as when the home button is
        // pressed with the launcher in front.
        controller.newIntent(HOME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(activity.getFragmentManager().findFragmentByTag(FolderFragment.TAG));
        // The folder must be removed outright, with no back stack entry left behind.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void longPressLiftsAnIconAndReleasingItPutsItBack() {
        MainActivity activity = startHome();
        GridPanel panel = LayoutManager.getInstance().getDesktop().getHomePanel();
        LauncherItem shortcut = firstOfType(panel, 0);
        View icon = homeGrid(activity).findViewForItem(shortcut);

        touch(activity, icon, MotionEvent.ACTION_DOWN);
        // Holding the finger down for two seconds of looper time outlasts the long-press delay, so
        // the grid starts a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The long press started a drag (the controller left its idle state 0).
        assertFalse(DragController.getInstance().isState(0));

        touch(activity, icon, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Released where it was lifted: the icon is back in its cell and the next drag may start.
        assertTrue(DragController.getInstance().isState(0));
        // The panel's model, not just the view, must hold the same item at its original cell after
        // the drop.
        assertSame(shortcut, panel.getViewableAt(shortcut.getCellX(), shortcut.getCellY()));
    }

    @Test
    public void aNewHoverImageShownWhileTheLastOneFadesOutIsDrawn() {
        PositionalGridView grid = homeGrid(startHome());
        // The rect covers exactly one cell of the grid.
        Rect rect = new Rect(0, 0, grid.getCellWidth(), grid.getCellHeight());
        Bitmap second = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        // As the drop handler does: an icon hovers an empty cell and is dropped there, and the next
        // icon lifted hovers another empty cell before the first image has faded out.
        grid.showImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 0, 3, rect);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ending the first drop's pending animation first, as the drop handler does, leaves its
        // fade-out running when the second image appears.
        grid.finishPendingAnimation();
        grid.showImage(second, 1, 3, rect);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<Bitmap> drawn = new ArrayList<>();
        // The recording canvas captures only the drawBitmap overload that takes source and
        // destination rects; bitmaps drawn any other way are not collected.
        grid.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(bitmap);
            }
        });
        // The message lists the bitmaps that were drawn, so a failure shows whether only the first
        // image or nothing was drawn.
        assertTrue("bitmaps drawn: " + drawn, drawn.contains(second));
    }
}
