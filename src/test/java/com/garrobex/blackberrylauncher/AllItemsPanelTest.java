/*
 * Runs the home activity under Robolectric with three installed test apps and drives the all-items
 * panel through clicks, a spinner selection and typed text, checking the app list, its sort modes
 * and the search results. setUp swaps the static feature-flag holder before starting home and
 * tearDown puts the saved one back, so the change does not reach other test classes. openAllItems
 * and idleUntil are static so other tests reuse them to open the panel and wait for background
 * work; the checks read the adapter's GridPanel through appTitles and find.
 */
package com.garrobex.blackberrylauncher;

import com.garrobex.blackberrylauncher.data.TestApps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.hidden_from_bootclasspath.android.content.pm.FakeFeatureFlagsImpl;
import com.android.internal.hidden_from_bootclasspath.android.content.pm.FeatureFlags;
import com.android.internal.hidden_from_bootclasspath.android.content.pm.Flags;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.ShortcutAdapter;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The all-items panel and search, driven from the running home screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AllItemsPanelTest {

    /** Runs the main looper (the bus delivers from a worker thread) until the condition holds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Each round checks the condition, then advances the looper's clock by 100 ms and sleeps
        // 100 ms; after 200 rounds the loop just ends without failing, so the caller's next
        // assertion reports a condition that never held. The final 500 ms idle lets work posted by
        // the last delivery run too.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Background work gets up to 20 s of real time, for a loaded machine.
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Keeps only type-0 items whose title begins with "Test ", so just the apps installed in setUp
     * count, in panel order and with duplicates kept; String.valueOf turns a null title into
     * "null", which never matches.
     */
    private static List<String> appTitles(GridPanel panel) {
        List<String> titles = new ArrayList<>();
        for (LauncherItem item : panel) {
            if (item.getItemType() == 0 && String.valueOf(item.getTitle()).startsWith("Test ")) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    private MainActivity activity;

    private FeatureFlags savedFlags;

    @Before
    public void setUp() {
        // LauncherActivityInfo.getLabel's invisible-label check measures glyphs, which this host's
        // Paint has none of, so every label would fall back to the package name; the labels are
        // read as given instead (the check off), as a device shows them.
        savedFlags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
        // The fake wraps the saved flags, so every other flag keeps its current value; tearDown
        // restores the saved instance.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(savedFlags);
        flags.setFlag(Flags.FLAG_LIGHTWEIGHT_INVISIBLE_LABEL_DETECTION, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        // Installed before startHome so the home screen's first load already finds them; the
        // labels differ from the package names, which the title assertions depend on.
        TestApps.install("com.example.zebra", "com.example.zebra.Main", "Test Zebra");
        TestApps.install("com.example.alpaca", "com.example.alpaca.Main", "Test Alpaca");
        TestApps.install("com.example.mango", "com.example.mango.Main", "Test Mango");
        activity = MainActivityTest.startHome();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", savedFlags);
    }

    /**
     * Looks for the dock item of type 999, keeping the last match rather than stopping at the
     * first. Clicking it through the dock's grid view with its index and id takes the path of a
     * user's tap; the panel fragment is then awaited by its tag.
     */
    static AvailableItemsFragment openAllItems(MainActivity activity) throws Exception {
        GridPanel dock = LayoutManager.getInstance().getDock().getPanel(0);
        LauncherItem button = null;
        for (LauncherItem item : dock) {
            if (item.getItemType() == 999) {
                button = item;
            }
        }
        assertNotNull(button);
        PositionalGridView dockView = (PositionalGridView) activity.findViewById(R.id.dock);
        dockView.performItemClick(dockView.findViewForItem(button), dock.indexOfViewable(button), button.getId());
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag(AvailableItemsFragment.SOURCE_TAG) != null);
        AvailableItemsFragment panel = (AvailableItemsFragment)
                activity.getFragmentManager().findFragmentByTag(AvailableItemsFragment.SOURCE_TAG);
        assertNotNull(panel);
        return panel;
    }

    @Test
    public void allAppsButtonOpensTheAppsAndAnotherSortModeReordersThem() throws Exception {
        AvailableItemsFragment panel = openAllItems(activity);
        AppsFragment apps = null;
        for (android.app.Fragment tab : panel.getChildFragmentManager().getFragments()) {
            if (tab instanceof AppsFragment) {
                apps = (AppsFragment) tab;
            }
        }
        assertNotNull(apps);
        RecyclerView list = (RecyclerView) apps.getView().findViewById(R.id.apps_view);
        final ShortcutAdapter adapter = (ShortcutAdapter) list.getAdapter();
        // Waits for at least three matches, since in this mode an app may be counted more than
        // once.
        idleUntil(() -> appTitles(adapter.getItems()).size() >= 3);
        // The default mode puts suggestions above the A to Z list, so apps come twice.
        assertTrue(appTitles(adapter.getItems()).containsAll(List.of("Test Alpaca", "Test Mango", "Test Zebra")));
        assertEquals(0, adapter.getItems().getLayoutType());

        Spinner sort = (Spinner) apps.getView().findViewById(R.id.appsort_spinner);
        // Spinner position 4 is expected to give layout type 4. Waiting for exactly three titles
        // waits until the list is rebuilt, as the old list already held three or more.
        sort.setSelection(4);
        idleUntil(() -> appTitles(adapter.getItems()).size() == 3);

        // A to Z by profile: each app once, by title.
        assertEquals(List.of("Test Alpaca", "Test Mango", "Test Zebra"), appTitles(adapter.getItems()));
        assertEquals(4, adapter.getItems().getLayoutType());
    }

    /**
     * Types the query only once the fragment reports active; a fixed one-second idle, not
     * idleUntil, then gives the search its time, so results must be ready within that looper time.
     */
    private SearchFragment openSearch(String query) throws Exception {
        AvailableItemsFragment panel = openAllItems(activity);
        panel.getView().findViewById(R.id.search_box_collapsed).performClick();
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag(SearchFragment.TAG) != null);
        SearchFragment search = (SearchFragment) activity.getFragmentManager().findFragmentByTag(SearchFragment.TAG);
        idleUntil(search::isActive);
        ((EditText) search.getView().findViewById(R.id.search_view)).setText(query);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return search;
    }

    private static GridPanel results(SearchFragment search) {
        RecyclerView list = (RecyclerView) search.getView().findViewById(R.id.search_result);
        return ((ShortcutAdapter) list.getAdapter()).getItems();
    }

    @Test
    public void searchListsTheMatchingAppsAndGoLaunchesTheFirst() throws Exception {
        // "ngo" occurs only in "Test Mango" of the three titles, so one app is expected after the
        // leading entry.
        SearchFragment search = openSearch("ngo");

        GridPanel results = results(search);
        assertEquals(996, results.getViewable(0).getItemType());
        assertEquals(List.of("Test Mango"), appTitles(results));

        EditText field = (EditText) search.getView().findViewById(R.id.search_view);
        // The Go action launches the first app result; the started intent is read from the
        // application's shadow.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(new ComponentName("com.example.mango", "com.example.mango.Main"), started.getComponent());
    }

    @Test
    public void searchSortsMatchesUnderOneHeaderAndMarksEachMatch() throws Exception {
        SearchFragment search = openSearch("a");

        GridPanel results = results(search);
        assertEquals(996, results.getViewable(0).getItemType());
        assertEquals(List.of("Test Alpaca", "Test Mango", "Test Zebra"), appTitles(results));
        // Every occurrence of the query is bold in the shown title: "Test Alpaca" has three.
        RecyclerView list = (RecyclerView) search.getView().findViewById(R.id.search_result);
        // findViewHolderForAdapterPosition returns only a bound holder, so this relies on the row
        // having been laid out during openSearch's idle.
        int position = results.indexOfViewable(find(results, "Test Alpaca"));
        TextView title = ((ViewableAdapter.TitleHolder) list.findViewHolderForAdapterPosition(position)).getTitleView();
        Spanned text = (Spanned) title.getText();
        assertEquals("Test Alpaca", text.toString());
        // "Alpaca" has a capital A and two lowercase a's, so three spans means matching ignores
        // case.
        assertEquals(3, text.getSpans(0, text.length(), StyleSpan.class).length);

        // No match anywhere and no store app: just the no-result header.
        ((EditText) search.getView().findViewById(R.id.search_view)).setText("qqqq");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // results is the panel fetched for "a", so these checks hold only if the new query refills
        // that same panel.
        assertEquals(1, results.getChildCount());
        assertEquals(activity.getString(R.string.string_available_items_search_no_result),
                results.getViewable(0).getTitle());
    }

    /**
     * Returns the first item with exactly this title, or null when none has it.
     */
    private static LauncherItem find(GridPanel panel, String title) {
        for (LauncherItem item : panel) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }
}
