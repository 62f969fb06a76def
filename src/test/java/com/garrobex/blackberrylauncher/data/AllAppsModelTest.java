package com.garrobex.blackberrylauncher.data;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;

import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The orders of the all-apps list: by title, by recency (install order) and by usage, the
 * current profile first on ties.
 */
@RunWith(RobolectricTestRunner.class)
public class AllAppsModelTest {
    private static Shortcut app(String title, long itemId, double weight, long serial) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("p." + title, "p.Main"));
        return new Shortcut.Builder().setItemId(itemId).setWeight(weight).setUserSerial(serial)
                .setIntent(intent).withTitle(title).build();
    }

    private static List<String> sorted(List<LauncherItem> items, java.util.Comparator comparator) {
        List<LauncherItem> copy = new ArrayList<>(items);
        Collections.sort(copy, comparator);
        List<String> titles = new ArrayList<>();
        for (LauncherItem item : copy) {
            titles.add(item.getTitle() + "/" + ((Shortcut) item).getUserSerial());
        }
        return titles;
    }

    @Test
    public void sortModesOrderTheList() {
        List<LauncherItem> items = new ArrayList<>();
        items.add(app("beta", 1, 2.0, 0));
        items.add(app("Alpha", 3, 0.5, 0));
        items.add(app("gamma", 2, 9.0, 0));
        items.add(app("alpha", 4, 0.5, 10));

        // Case is ignored; the work-profile twin follows the current profile's app.
        assertEquals("[Alpha/0, alpha/10, beta/0, gamma/0]",
                sorted(items, new AllAppsModel.AlphabeticalComparator(0, false)).toString());
        // Profile first: every app of the current profile before the other profile's.
        assertEquals("[Alpha/0, beta/0, gamma/0, alpha/10]",
                sorted(items, new AllAppsModel.AlphabeticalComparator(0, true)).toString());
        // Most recently installed (largest id) first.
        assertEquals("[alpha/10, Alpha/0, gamma/0, beta/0]",
                sorted(items, new AllAppsModel.RecencyComparator(0)).toString());
        // Most used first; equal use puts the current profile first.
        assertEquals("[gamma/0, beta/0, Alpha/0, alpha/10]",
                sorted(items, new AllAppsModel.UsageComparator(0)).toString());
    }
}
