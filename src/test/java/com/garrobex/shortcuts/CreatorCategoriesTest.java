/*
 * Drives the keyboard-shortcut assign picker and the home screen under Robolectric, with a
 * LauncherApps shadow that serves app shortcuts the test publishes. Helpers install apps that
 * offer an ACTION_CREATE_SHORTCUT activity and open the picker through a long press of Q in the
 * settings activity. Rows are chosen by label, and activity results are handed back by hand along
 * the chain of activities started for a result, innermost first. The shadow's static lists and
 * flag are shared by all tests, so setUp clears them; tearDown stops any home screen and marks the
 * layout unloaded. Further tests check that an app's shortcuts appear exactly once in its popup
 * and in the quick-actions panel, and that a pin blocked by a refused query happens on the next
 * desktop load.
 */
package com.garrobex.shortcuts;

import static com.garrobex.shortcuts.ShortcutTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.DesktopFragment;
import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.MainActivityTest;
import com.garrobex.blackberrylauncher.PanelFragment;
import com.garrobex.blackberrylauncher.PopupShortcutView;
import com.garrobex.blackberrylauncher.PositionalGridView;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.ShortcutPopupFragment;
import com.garrobex.blackberrylauncher.data.TestApps;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.model.process.ModelSerializer;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.common.database.LauncherDatabaseHelper;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.picker.items.BaseHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The assign picker's creator categories list the creators and app shortcuts, and an
 * app's shortcuts show once in its popup and in the quick-actions panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CreatorCategoriesTest.AppShortcuts.class)
public class CreatorCategoriesTest {
    /**
     * Each label is also the shortcut id, because installAgenda passes it to ShortcutInfo.Builder.
     * The order matters, since the popup assertion compares whole lists.
     */
    private static final List<String> AGENDA_SHORTCUTS = Arrays.asList("New dentist event", "Agenda for Tuesday");

    /**
     * The app shortcuts the apps publish; the host has no manifest shortcuts to give. The next
     * query can be refused, and the ids the launcher pins are kept.
     */
    @Implements(LauncherApps.class)
    public static class AppShortcuts extends ShadowLauncherApps {
        /**
         * Static, so its contents outlive a single test until setUp clears them.
         */
        static final List<ShortcutInfo> published = new ArrayList<>();
        static final List<String> pinned = new ArrayList<>();
        /**
         * One-shot flag: the next getShortcuts call throws and clears it.
         */
        static boolean refuseNextQuery;

        @Implementation
        @Override
        protected boolean hasShortcutHostPermission() {
            // Always true, so the launcher is treated as holding shortcut host permission.
            return true;
        }

        @Implementation
        @Override
        protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user) {
            if (refuseNextQuery) {
                // Cleared before throwing, so only one query fails and the following one answers
                // normally.
                refuseNextQuery = false;
                throw new SecurityException("not the default launcher");
            }
            // The query's package is read by reflection. Null matches every published shortcut: a
            // query for com.example.agenda returns both agenda shortcuts, and a query with no
            // package returns all of them.
            String packageName = ReflectionHelpers.getField(query, "mPackage");
            List<ShortcutInfo> found = new ArrayList<>();
            for (ShortcutInfo shortcut : published) {
                if (packageName == null || packageName.equals(shortcut.getPackage())) {
                    found.add(shortcut);
                }
            }
            return found;
        }

        @Implementation
        @Override
        protected void pinShortcuts(String packageName, List<String> shortcutIds, UserHandle user) {
            // Only records the ids, keeping duplicates. The package and user are ignored.
            pinned.addAll(shortcutIds);
        }
    }

    /**
     * Set only by the test that opens the home screen and null in the others, hence the check in
     * tearDown.
     */
    private ActivityController<MainActivity> homeController;

    @Before
    public void setUp() throws Exception {
        AppShortcuts.published.clear();
        AppShortcuts.pinned.clear();
        AppShortcuts.refuseNextQuery = false;
        // Starts each test from fresh shared objects after the shadow state is cleared.
        ShortcutTestSupport.resetSingletons();
    }

    /**
     * The layout and the bus outlive the test: the home screen started here stops listening to
     * them, and the next test starts, as a new process does, with no model loaded.
     */
    @After
    public void tearDown() {
        if (homeController != null) {
            // Runs the lifecycle in order, so the home screen stops listening to the layout and
            // the bus before the next test.
            homeController.pause().stop().destroy();
        }
        // LayoutManager is a singleton that survives between tests; resetting isLoaded makes the
        // next test load its model again.
        ReflectionHelpers.setField(LayoutManager.getInstance(), "isLoaded", false);
    }

    /** Installs a launchable app with an ACTION_CREATE_SHORTCUT activity of the given label. */
    private static void installApp(String packageName, String label, String creatorLabel) {
        // The launchable main activity the picker's app entries can refer to.
        TestApps.install(packageName, packageName + ".Main", label);
        Context context = LauncherApplication.getAppContext();
        ComponentName creator = new ComponentName(packageName, packageName + ".CreateShortcut");
        // nonLocalizedLabel is the text the picker lists for the creator, such as "New note".
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(creator).nonLocalizedLabel = creatorLabel;
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
        // Matching implicit activity queries that use MATCH_DEFAULT_ONLY requires CATEGORY_DEFAULT
        // on the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(creator, filter);
    }

    /** Installs an agenda app that publishes two app shortcuts. */
    private static ComponentName installAgenda() {
        ComponentName main = TestApps.install("com.example.agenda", "com.example.agenda.Main", "Agenda")
                .getComponentName();
        // ShortcutInfo.Builder takes the package from its context, so the wrapper reports the
        // agenda's package. That makes getPackage() match the shadow's filter.
        Context app = new ContextWrapper(LauncherApplication.getAppContext()) {
            @Override
            public String getPackageName() {
                return main.getPackageName();
            }
        };
        for (String label : AGENDA_SHORTCUTS) {
            // The label serves as the id, the short label and the title the launcher shows.
            AppShortcuts.published.add(new ShortcutInfo.Builder(app, label).setShortLabel(label)
                    .setActivity(main).setIntent(new Intent(Intent.ACTION_VIEW)).build());
        }
        return main;
    }

    /** The assign picker for Q, as the keyboard shortcut settings open it when Q is held down. */
    private static Activity assignPicker() throws Exception {
        Activity settings = Robolectric.buildActivity(KeyboardShortcutsSettingsActivity.class).setup().get();
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 0);
        down.dispatch(settings, state, settings);
        // A repeat with count 1 and FLAG_LONG_PRESS on the same DispatcherState. KeyEvent.dispatch
        // calls onKeyLongPress only for a down that was tracked on that state.
        KeyEvent.changeTimeRepeat(down, now + 600, 1, KeyEvent.FLAG_LONG_PRESS).dispatch(settings, state, settings);
        // The activity the settings screen started for Q is the assign picker.
        return start(shadowOf(settings).getNextStartedActivity());
    }

    private static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so the same helper starts the picker, the
        // category lists and the creators.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The picker's row at the position, scrolled into view. */
    private static BaseHolder row(RecyclerView list, int position) {
        // RecyclerView binds holders only for laid-out rows. Scrolling and idling lay the row out,
        // so findViewHolderForAdapterPosition does not return null for it.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (BaseHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** The labels of the picker's rows, once its loader has delivered the one waited for. */
    private static List<String> labels(Activity picker, String waitedFor) throws Exception {
        RecyclerView list = picker.findViewById(R.id.shortcut_entry_grid_recycler_view);
        List<String> labels = new ArrayList<>();
        // The loader can add rows over time, so each try clears the list and reads every row
        // again. The wait ends once the awaited label is present.
        waitFor(() -> {
            labels.clear();
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                labels.add(row(list, i).item.getLabel());
            }
            return labels.contains(waitedFor);
        });
        return labels;
    }

    /** Chooses the picker's row and starts what the picker started for a result. */
    private static Activity choose(Activity picker, String label) throws Exception {
        RecyclerView list = picker.findViewById(R.id.shortcut_entry_grid_recycler_view);
        row(list, labels(picker, label).indexOf(label)).itemView.performClick();
        // Peeking leaves the record in place. The chosen activity was started for a result, so
        // giveBack can later return its result to the picker.
        return start(shadowOf(picker).peekNextStartedActivityForResult().intent);
    }

    /** Hands the finished activity's result back to the one that started it. */
    private static void giveBack(Activity from, Activity to) {
        // ShadowActivity.receiveResult matches the request code through the starting intent.
        // Results therefore go back from the innermost activity outward, as the test calls it.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void theBrowserCategoryListsTheBookmarkCreatorWhichAssignsTheBookmarkToTheKey() throws Exception {
        installApp("com.android.chrome", "Chrome", "Chrome bookmark");
        Activity assign = assignPicker();
        // The Browser category lists the bookmark creator offered by the Chrome app installed
        // above.
        Activity browser = choose(assign, "Browser");
        Activity creator = choose(browser, "Visit bookmark");

        // The creator asks the browser for a bookmark; the browser returns one.
        Intent toBrowser = shadowOf(creator).getNextStartedActivityForResult().intent;
        // The creator sends its bookmark request to the browser's package.
        assertEquals("com.android.chrome", toBrowser.getPackage());
        Uri page = Uri.parse("https://example.com/news");
        // Answers as the browser would, with the bookmark's view intent and its name.
        shadowOf(creator).receiveResult(toBrowser, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, page))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "News"));
        // The creator's result goes to the browser category first, then the browser category's
        // result goes to the assign picker.
        giveBack(creator, browser);
        giveBack(browser, assign);

        // Saving to the cache is not immediate, so the test waits until the entry for a long press
        // of Q exists.
        waitFor(() -> KeyboardShortcutCache.getInstance().findShortcut('Q', KeyModifier.LONG_PRESS) != null);
        ShortcutEntry saved = KeyboardShortcutCache.getInstance().findShortcut('Q', KeyModifier.LONG_PRESS);
        assertEquals(ShortcutType.VISIT_BOOKMARK, saved.shortcutType);
        assertEquals(page, saved.intent.getData());
    }

    @Test
    public void otherAndAllListAnotherAppsCreator() throws Exception {
        installApp("com.example.notes", "Notes", "New note");

        assertTrue(labels(choose(assignPicker(), "Other"), "New note").contains("New note"));
        List<String> all = labels(choose(assignPicker(), "All shortcuts"), "New note");
        // The creator appears exactly once in All shortcuts, not once for each category that holds
        // it.
        assertEquals(1, all.stream().filter("New note"::equals).count());
    }

    @Test
    public void theAppShortcutsCategoryListsTheInstalledAppsShortcuts() throws Exception {
        installAgenda();

        // Waits until the second agenda shortcut is listed, then checks that both are there.
        List<String> labels = labels(choose(assignPicker(), "App shortcuts"), AGENDA_SHORTCUTS.get(1));
        assertTrue(labels.containsAll(AGENDA_SHORTCUTS));
    }

    private static List<String> titles(Iterable<LauncherItem> items) {
        List<String> titles = new ArrayList<>();
        for (LauncherItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void anAppsShortcutsShowOnceInItsPopupAndInTheQuickActionsPanel() throws Exception {
        ComponentName agenda = installAgenda();
        // The launcher reads the app shortcuts when its process starts.
        LauncherApplication.getInstance().shortcutRegistry.reload();
        homeController = MainActivityTest.startHomeController();
        MainActivity home = homeController.get();

        // The agenda's icon on the home panel, pressed and held.
        Shortcut icon = new Shortcut.Builder().withTitle("Agenda").withCellX(0).withCellY(0)
                .setIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(agenda))
                .build();
        GridPanel panel = LayoutManager.getInstance().getDesktop().getHomePanel();
        ItemModelEditor editor = LayoutManager.getInstance().createEditor();
        // The home panel is emptied, so the icon placed at cell 0,0 is the only item.
        panel.removeAll();
        editor.placeItem(icon, panel);
        editor.commit();
        // Lets the committed change reach the panel's views before the icon's view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DesktopFragment desktop = (DesktopFragment) home.getFragmentManager().findFragmentByTag(DesktopFragment.TAG);
        PanelFragment page = (PanelFragment) desktop.getPagerAdapter().getFragment(panel.getPageIndex());
        View view = ((PositionalGridView) page.getView().findViewById(R.id.panel_grid_view)).findViewForItem(icon);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // A touch down at the centre of the icon, in window coordinates, with no matching up.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        // Advances the clock a full second while the touch is held, so the long press fires and
        // the popup opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The popup may not be active right after the long press, so the test waits until it is.
        waitFor(() -> {
            ShortcutPopupFragment popup = (ShortcutPopupFragment)
                    home.getFragmentManager().findFragmentByTag(ShortcutPopupFragment.TAG);
            return popup != null && popup.isActive();
        });

        ViewGroup content = home.getFragmentManager().findFragmentByTag(ShortcutPopupFragment.TAG)
                .getView().findViewById(R.id.popup_content);
        PopupShortcutView shortcuts = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            // If several children are PopupShortcutView, the last one found is used.
            if (content.getChildAt(i) instanceof PopupShortcutView) {
                shortcuts = (PopupShortcutView) content.getChildAt(i);
            }
        }
        // The popup lists the agenda's shortcuts in published order, each once.
        assertEquals(AGENDA_SHORTCUTS, titles(shortcuts.dataSource.getItems()));
        List<String> quickActions = titles(LayoutManager.getInstance().getAllQuickActionsPanel());
        for (String label : AGENDA_SHORTCUTS) {
            // Each agenda shortcut must appear exactly once among the quick actions.
            assertEquals(1, quickActions.stream().filter(label::equals).count());
        }
    }

    @Test
    public void anAppShortcutOnTheDesktopIsPinnedWhenTheDesktopIsReadAgainAfterARefusedPin() throws Exception {
        ComponentName agenda = installAgenda();
        String id = AGENDA_SHORTCUTS.get(0);
        // Built directly rather than taken from LayoutManager, so only this one shortcut is on the
        // desktop.
        PanelCollection desktop = new PanelCollection.Builder(ContainerType.DESKTOP).build();
        GridPanel panel = new GridPanel.Builder().setColumns(4).setRows(5).build();
        desktop.addPanel(panel);
        Shortcut shortcut = new Shortcut.Builder().withTitle(id).withCellX(0).withCellY(0)
                .setIntent(new Intent(Intent.ACTION_VIEW).setComponent(agenda).setPackage(agenda.getPackageName())
                        .putExtra("shortcut_id", id)).build();
        shortcut.setSelectable(true);
        panel.addViewable(shortcut);
        ModelSerializer serializer = new ModelSerializer();
        // The serializer visits the desktop's items before it is registered with the database
        // helper for the loads below.
        desktop.visitItems(serializer);
        LauncherDatabaseHelper.getInstance().addListener(serializer);

        // The first read asks the system while it still refuses the launcher.
        AppShortcuts.refuseNextQuery = true;
        // The query refused here leaves the shortcut unpinned.
        LauncherDatabaseHelper.getInstance().loadItem(ContainerType.DESKTOP);
        assertTrue(AppShortcuts.pinned.isEmpty());
        // The next query is answered, so this second load pins the shortcut; the failure message
        // lists what was pinned.
        LauncherDatabaseHelper.getInstance().loadItem(ContainerType.DESKTOP);
        assertTrue("pinned: " + AppShortcuts.pinned, AppShortcuts.pinned.contains(id));
    }
}
