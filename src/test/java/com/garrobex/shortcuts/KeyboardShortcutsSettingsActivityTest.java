/*
 * Drives the keyboard shortcut settings screen under Robolectric the way a user would. It checks
 * what the long press tab lists, what the assign picker saves, and what the typing preference does
 * to the short press tab. Each test starts from fresh cache and database singletons and one
 * installed app. The helpers find the long press tab's list fragment by its pager tag, wait for
 * its loader to fill it, locate a key's row among the ShortcutItems and scroll that row into view.
 * Saves happen off the main thread, so cache checks go through waitFor, which idles the main
 * looper until a condition holds.
 */
package com.garrobex.shortcuts;

import static com.garrobex.shortcuts.ShortcutTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.SearchMode;
import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.list.EmptyListFragment;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.keyboard.list.ShortcutListFragment;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.picker.ShortcutEntrySuggestionPicker;
import com.garrobex.shortcuts.picker.items.ApplicationPickerItem;
import com.garrobex.shortcuts.picker.items.BaseHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Assigning an app to a key from the keyboard shortcut settings, as a user does it.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardShortcutsSettingsActivityTest {
    /**
     * The component of the installed Bee Browser app; the round-trip test expects B's saved intent
     * to point at it.
     */
    private ComponentName app;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built: it drops the previous test's cache and database
        // helper and makes a new cache on the main thread.
        ShortcutTestSupport.resetSingletons();
        // The label starts with B, so the picker for key B can suggest it; the app gets a launcher
        // activity that the package manager resolves.
        app = ShortcutTestSupport.installApp("com.example.bee", "Bee Browser");
    }

    /** The list of the long press tab, once its loader has filled it with A to Z. */
    private static ListView longPressList(KeyboardShortcutsSettingsActivity activity) throws Exception {
        // FragmentPagerAdapter tags each page fragment "android:switcher:" + pager id + ":" +
        // position, so position 0 is the first tab, the long press list.
        final int pager = R.id.available_modifiers_pager;
        // Polls until the fragment exists and its list has at least 26 rows, one per letter A to
        // Z; before that the loader may not have delivered, and row lookups would fail.
        waitFor(() -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag("android:switcher:" + pager + ":0");
            return f instanceof ShortcutListFragment && ((ShortcutListFragment) f).getListView().getCount() >= 26;
        });
        return ((ShortcutListFragment) activity.getFragmentManager()
                .findFragmentByTag("android:switcher:" + pager + ":0")).getListView();
    }

    /**
     * Searches the adapter items rather than the child views, so it finds keys scrolled off
     * screen; a missing key throws at once instead of returning -1.
     */
    private static int rowOf(ListView list, char key) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((ShortcutItem) list.getItemAtPosition(i)).shortcut.key == key) {
                return i;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /**
     * ListView has child views only for visible rows, so the row is brought into view with
     * setSelection and laid out by idling the looper; the child index is the position minus the
     * first visible one, e.g. position 17 with 15 first visible is child 2.
     */
    private static View rowView(ListView list, int position) {
        list.setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void assigningAnAppToBIsSavedListedAfterRecreateAndFreedByDelete() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // pager and its fragments exist.
        ActivityController<KeyboardShortcutsSettingsActivity> controller =
                Robolectric.buildActivity(KeyboardShortcutsSettingsActivity.class).setup();
        ListView list = longPressList(controller.get());
        int b = rowOf(list, 'B');

        // Tapping B opens the assign picker for B under long press: at once when B is free, or
        // through the row's Edit button when a default shortcut (the browser) holds it.
        View bRow = rowView(list, b);
        // performItemClick takes the row view, its position and an id; the position is passed as
        // the id too.
        list.performItemClick(bRow, b, b);
        if (((ShortcutItem) list.getItemAtPosition(b)).shortcut.shortcutType != ShortcutType.UNASSIGNED) {
            bRow.findViewById(R.id.edit_shortcut).performClick();
        }
        // Robolectric records started activities instead of launching them; the next recorded
        // intent must carry key B, the long press modifier and the picker class.
        Intent assign = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals('B', com.garrobex.shortcuts.util.ShortcutIntents.getShortcutKey(assign));
        assertEquals(KeyModifier.LONG_PRESS, KeyModifier.fromIntent(assign));
        assertEquals(ShortcutEntrySuggestionPicker.class.getName(), assign.getComponent().getClassName());

        // The picker suggests the apps starting with B; picking Bee Browser saves it.
        ShortcutEntrySuggestionPicker picker =
                Robolectric.buildActivity(ShortcutEntrySuggestionPicker.class, assign).setup().get();
        // Built from the recorded intent, the picker reads key B and long press from it; the
        // visible holders of its grid are scanned below.
        RecyclerView suggestions = picker.findViewById(R.id.shortcut_entry_grid_recycler_view);
        // A one-element array lets the lambda hand out the found holder, since a lambda can only
        // capture effectively final locals.
        final BaseHolder[] appRow = new BaseHolder[1];
        waitFor(() -> {
            for (int i = 0; i < suggestions.getChildCount(); i++) {
                BaseHolder holder = (BaseHolder) suggestions.getChildViewHolder(suggestions.getChildAt(i));
                // The first holder whose item is an application suggestion is taken, and other
                // item kinds are skipped; only one app is installed in this test.
                if (holder.item instanceof ApplicationPickerItem) {
                    appRow[0] = holder;
                    return true;
                }
            }
            return false;
        });
        appRow[0].itemView.performClick();
        // The save runs asynchronously, so the cache is polled. The type is checked as well as
        // non-null, because a default shortcut on B would also be non-null.
        waitFor(() -> KeyboardShortcutCache.getInstance().findShortcut('B', KeyModifier.LONG_PRESS) != null
                && KeyboardShortcutCache.getInstance().findShortcut('B', KeyModifier.LONG_PRESS).shortcutType
                == ShortcutType.APP_LAUNCH);
        // Picking an app ends the picker activity.
        assertTrue(picker.isFinishing());

        // After the settings are recreated, B shows the app.
        controller.recreate();
        // recreate() destroys and rebuilds the activity, so the list is looked up again; the old
        // ListView belongs to the destroyed activity, and the new one is filled by the loader from
        // the saved data.
        list = longPressList(controller.get());
        b = rowOf(list, 'B');
        ShortcutEntry saved = ((ShortcutItem) list.getItemAtPosition(b)).shortcut;
        assertEquals(ShortcutType.APP_LAUNCH, saved.shortcutType);
        // The saved intent must point at the exact component returned by installApp.
        assertEquals(app, saved.intent.getComponent());
        View row = rowView(list, b);
        assertTrue(((TextView) row.findViewById(R.id.shortcut_primary_label)).getText().toString()
                .contains("Bee Browser"));

        // Selecting B and pressing delete frees the key.
        list.performItemClick(row, b, b);
        // The delete button used is on the row that the click above selected.
        row.findViewById(R.id.delete_shortcut).performClick();
        // Deleting removes the entry from the cache, so findShortcut returns null rather than an
        // unassigned entry.
        waitFor(() -> KeyboardShortcutCache.getInstance().findShortcut('B', KeyModifier.LONG_PRESS) == null);
        controller.recreate();
        // After recreation the list still has a row for B, now unassigned, because the list has a
        // row for every letter whether stored or not.
        list = longPressList(controller.get());
        assertEquals(ShortcutType.UNASSIGNED,
                ((ShortcutItem) list.getItemAtPosition(rowOf(list, 'B'))).shortcut.shortcutType);
    }

    @Test
    public void anUnassignedLetterShowsAsUnassigned() throws Exception {
        // B is taken so that the cache is not empty; Q is the letter checked for the unassigned
        // state.
        ShortcutTestSupport.assignApp(app, 'B', KeyModifier.LONG_PRESS);
        KeyboardShortcutsSettingsActivity activity =
                Robolectric.buildActivity(KeyboardShortcutsSettingsActivity.class).setup().get();
        ListView list = longPressList(activity);

        // Q has no stored shortcut, so its row must be UNASSIGNED, with an empty label and the
        // letter as its key text.
        int q = rowOf(list, 'Q');
        assertEquals(ShortcutType.UNASSIGNED, ((ShortcutItem) list.getItemAtPosition(q)).shortcut.shortcutType);
        View row = rowView(list, q);
        assertEquals("", ((TextView) row.findViewById(R.id.shortcut_primary_label)).getText().toString());
        assertEquals("Q", ((TextView) row.findViewById(R.id.shortcut_key)).getText().toString());
        // The unassigned row exists only in the list; the cache has no entry for Q while it still
        // holds B.
        assertNull(KeyboardShortcutCache.getInstance().findShortcut('Q', KeyModifier.LONG_PRESS));
        assertNotNull(KeyboardShortcutCache.getInstance().findShortcut('B', KeyModifier.LONG_PRESS));
    }

    @Test
    public void settingTypingToSearchEmptiesTheShortPressTab() throws Exception {
        KeyboardShortcutsSettingsActivity activity =
                Robolectric.buildActivity(KeyboardShortcutsSettingsActivity.class).setup().get();
        // Waits for the long press list so the pager and its fragments exist before the preference
        // changes.
        longPressList(activity);

        // In the launcher's settings the user sets typing on the home screen to search.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_keyboard_typing_key), SearchMode.SEARCH.name()).commit();
        // commit() writes synchronously; idling the main looper runs whatever the change posted
        // before the fragments are inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The short press tab counts as emptied only if an attached EmptyListFragment is among the
        // activity's fragments; a detached one does not count.
        boolean emptyShown = false;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            emptyShown |= f instanceof EmptyListFragment && !f.isDetached();
        }
        assertTrue(emptyShown);
    }
}
