/*
 * Checks that LayoutXmlParser turns a workspace XML string into dock and desktop panels. It
 * resolves app icons against an AppCache filled with apps installed through TestApps and tagged
 * with the current user's serial number. The first test places icons by container and x/y, by a
 * rank spread over the desktop's columns, and inside a folder, and leaves out an app that is not
 * in the cache. The second checks that a tag the parser cannot place is skipped while a later app
 * icon still loads. Items are found through byPackage, which only sees Shortcut items.
 */
package com.garrobex.blackberrylauncher.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.os.Process;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;

import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemGroup;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.ContainerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The default layout grammar: dock and desktop, rank and x/y positions, apps that are not
 * installed, folders.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutXmlParserTest {
    /**
     * One dock icon at column 1, one desktop icon given only a rank, one icon for p.missing (which
     * is never installed or cached) at (0,0), and a folder at (3,2) holding two icons that have no
     * position of their own.
     */
    private static final String LAYOUT = "<workspace>"
            + "<appicon container=\"hotseat\" x=\"1\" y=\"0\" packageName=\"p.a\" className=\"p.a.A\"/>"
            + "<appicon rank=\"7\" packageName=\"p.b\" className=\"p.b.B\"/>"
            + "<appicon x=\"0\" y=\"0\" packageName=\"p.missing\" className=\"p.missing.M\"/>"
            + "<folder x=\"3\" y=\"2\" title=\"Tools\">"
            + "<appicon packageName=\"p.c\" className=\"p.c.C\"/>"
            + "<appicon packageName=\"p.d\" className=\"p.d.D\"/>"
            + "</folder>"
            + "</workspace>";

    @Test
    public void placesInstalledAppsWhereTheLayoutSays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Every cache entry carries this serial, the current user's, because TestApps registers
        // the activities under Process.myUserHandle().
        long serial = ((UserManager) context.getSystemService(Context.USER_SERVICE))
                .getSerialNumberForUser(Process.myUserHandle());
        AppCache cache = new AppCache();
        // Installs p.a/p.a.A with label "a", and likewise for b, c and d.
        for (String name : new String[] {"a", "b", "c", "d"}) {
            AppCache.AppCacheEntry entry = new AppCache.AppCacheEntry();
            entry.setActivityInfo(TestApps.install("p." + name, "p." + name + "." + name.toUpperCase(), name));
            entry.setSerialNumber(serial);
            cache.add(entry);
        }

        // The parser reads the XML from the reader and resolves each appicon against the cache;
        // load builds the group holding the dock and desktop collections.
        ItemGroup group = new LayoutXmlParser("com.garrobex.blackberrylauncher", new StringReader(LAYOUT), cache)
                .load(context);

        GridPanel dock = group.getItem(ContainerType.DOCK).getPanel(0);
        // The dock's width is the configured count of dock columns.
        assertEquals(context.getResources().getInteger(
                com.garrobex.blackberrylauncher.R.integer.config_number_of_dock_columns), dock.getColumns());
        Map<String, LauncherItem> dockItems = byPackage(dock);
        assertEquals(1, dockItems.get("p.a").getCellX());

        GridPanel desktop = group.getItem(ContainerType.DESKTOP).getPanel(0);
        Map<String, LauncherItem> desktopItems = byPackage(desktop);
        LauncherItem ranked = desktopItems.get("p.b");
        // The rank is spread row-major over the desktop's own column count: with 4 columns, rank 7
        // gives row 7 / 4 = 1 and column 7 % 4 = 3.
        assertEquals(7 / desktop.getColumns(), ranked.getCellY());
        assertEquals(7 % desktop.getColumns(), ranked.getCellX());
        // The uninstalled app leaves no shortcut, even though it asked for cell (0,0).
        assertTrue(!desktopItems.containsKey("p.missing"));

        FolderItem folder = null;
        // Keeps the last FolderItem on the panel; the layout defines only one.
        for (LauncherItem item : desktop) {
            if (item instanceof FolderItem) {
                folder = (FolderItem) item;
            }
        }
        assertNotNull(folder);
        assertEquals(3, folder.getCellX());
        assertEquals(2, folder.getCellY());
        // Both of the folder's icons are installed, so both are counted.
        assertEquals(2, folder.countItems());
    }

    @Test
    public void tagsItCannotPlaceAreSkippedAndTheRestLoads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppCache cache = new AppCache();
        AppCache.AppCacheEntry entry = new AppCache.AppCacheEntry();
        entry.setActivityInfo(TestApps.install("p.a", "p.a.A", "a"));
        entry.setSerialNumber(((UserManager) context.getSystemService(Context.USER_SERVICE))
                .getSerialNumberForUser(Process.myUserHandle()));
        cache.add(entry);
        // The clock, the blank panel whose hint names a resource that does not exist, and the
        // folder holding only an action tag come before the app icon, which must still load at
        // column 2.
        String layout = "<workspace>"
                + "<clock x=\"0\" y=\"0\"/>"
                + "<blankpanel screen=\"1\" hint=\"string/no_such_hint\"/>"
                + "<folder x=\"1\" y=\"1\" title=\"Tools\"><action/></folder>"
                + "<appicon x=\"2\" y=\"0\" packageName=\"p.a\" className=\"p.a.A\"/>"
                + "</workspace>";

        ItemGroup group = new LayoutXmlParser("com.garrobex.blackberrylauncher", new StringReader(layout), cache)
                .load(context);

        assertEquals(2, byPackage(group.getItem(ContainerType.DESKTOP).getPanel(0)).get("p.a").getCellX());
    }

    /**
     * Maps each Shortcut's component package to the item. Folders and other kinds are skipped, and
     * a second shortcut with the same package replaces the first.
     */
    private static Map<String, LauncherItem> byPackage(GridPanel panel) {
        Map<String, LauncherItem> result = new HashMap<>();
        for (LauncherItem item : panel) {
            if (item instanceof Shortcut) {
                result.put(((Shortcut) item).getIntent().getComponent().getPackageName(), item);
            }
        }
        return result;
    }
}
