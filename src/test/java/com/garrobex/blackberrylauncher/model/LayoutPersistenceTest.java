package com.garrobex.blackberrylauncher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.events.ResetEvent;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.process.ModelSerializer;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.LauncherDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.concurrent.TimeUnit;

/**
 * Drops go through LayoutManager as MainActivity.handleDrop hands them on (row before column), the
 * shared editor is committed to launcher_model.db by DatabaseEventHandler, and the desktop is then
 * read back from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutPersistenceTest {
    private final LayoutManager layout = LayoutManager.getInstance();
    private GridPanel desktopPanel;
    private CountDownLatch saved = new CountDownLatch(1);
    private Activity home;

    public void onEvent(ResetEvent event) {
        saved.countDown();
    }

    @Before
    public void setUp() {
        // A drop is handled only while the launcher's activity is current; the home screen itself
        // is not started, so nothing else loads the model meanwhile.
        home = Robolectric.buildActivity(MainActivity.class).get();
        LauncherApplication.getInstance().onActivityResumed(home);
        LauncherDatabaseHelper.getInstance().resetDesktopTables();

        // A desktop of one 4x5 panel and a dock, saved the way the first-start layout is
        // (DataLoader).
        PanelCollection desktop = new PanelCollection.Builder(ContainerType.DESKTOP).build();
        desktopPanel = new GridPanel.Builder().setColumns(4).setRows(5).build();
        desktop.addPanel(desktopPanel);
        layout.setPanelCollection(ContainerType.DESKTOP, desktop);
        PanelCollection dock = new PanelCollection.Builder(ContainerType.DOCK).build();
        dock.addPanel(new GridPanel.Builder().setColumns(5).setRows(1).build());
        layout.setPanelCollection(ContainerType.DOCK, dock);
        ModelSerializer serializer = new ModelSerializer();
        desktop.visitItems(serializer);
        LauncherDatabaseHelper.getInstance().addListener(serializer);

        LauncherApplication.getEventBus().register(this);
    }

    @After
    public void tearDown() {
        // Deliver what the drops posted to the main thread before this test's looper goes away.
        shadowOf(Looper.getMainLooper()).idle();
        LauncherApplication.getEventBus().unregister(this);
        LauncherApplication.getInstance().onActivityDestroyed(home);
        // The database helper outlives the test; leave its desktop tables empty for the next one.
        LauncherDatabaseHelper.getInstance().resetDesktopTables();
    }

    private static Shortcut appShortcut(String name, int cellX, int cellY) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.example." + name, "com.example." + name + ".Main"));
        return new Shortcut.Builder().withTitle(name).withCellX(cellX).withCellY(cellY)
                .setIntent(intent).build();
    }

    /** Drops the item at (cellX, cellY) of the desktop panel as a finished drag does. */
    private void drop(LauncherItem item, int cellX, int cellY) throws InterruptedException {
        saved = new CountDownLatch(1);
        item.setCell(cellX, cellY);
        layout.onItemDropped(desktopPanel, desktopPanel, cellY, cellX, item, 0);
        assertTrue("the drop was not saved", saved.await(10, TimeUnit.SECONDS));
    }

    /** Starts a drag of an item already on the desktop: it leaves its panel in the shared editor. */
    private void pickUp(LauncherItem item) {
        layout.getEditor().dropItem(item, desktopPanel);
    }

    /** Commits the editor as LayoutManager does and waits for the write. */
    private void commit(ItemModelEditor editor) throws InterruptedException {
        saved = new CountDownLatch(1);
        editor.commit();
        assertTrue("the changes were not saved", saved.await(10, TimeUnit.SECONDS));
    }

    /** The item's rows in the "viewables" table, given a bounded time to reach the count expected. */
    private static long savedRows(LauncherItem item, long expected) throws InterruptedException {
        SQLiteDatabase db = LauncherDatabaseHelper.getInstance().getReadableDatabase();
        String[] id = {String.valueOf(item.getId())};
        long rows = DatabaseUtils.queryNumEntries(db, "viewables", "viewable_id=?", id);
        for (int i = 0; i < 50 && rows != expected; i++) {
            Thread.sleep(100);
            rows = DatabaseUtils.queryNumEntries(db, "viewables", "viewable_id=?", id);
        }
        return rows;
    }

    /**
     * The desktop as saved, once it shows the write waited for: a late save event of an earlier
     * drop can release the drop's wait early, so the write gets a bounded time to land.
     */
    private static PanelCollection savedDesktop(Predicate<PanelCollection> written) throws InterruptedException {
        PanelCollection desktop = LauncherDatabaseHelper.getInstance().loadItem(ContainerType.DESKTOP);
        for (int i = 0; i < 50 && (desktop == null || !written.test(desktop)); i++) {
            Thread.sleep(100);
            desktop = LauncherDatabaseHelper.getInstance().loadItem(ContainerType.DESKTOP);
        }
        assertNotNull(desktop);
        return desktop;
    }

    @Test
    public void placedAppShortcutComesBackAtItsCell() throws Exception {
        Shortcut clock = appShortcut("clock", 2, 3);
        drop(clock, 2, 3);

        LauncherItem loaded = savedDesktop(saved -> saved.findItemById(clock.getId()) != null).findItemById(clock.getId());
        assertEquals(2, loaded.getCellX());
        assertEquals(3, loaded.getCellY());
        assertEquals(clock.getIntent().getComponent(), ((Shortcut) loaded).getIntent().getComponent());
    }

    @Test
    public void movedShortcutComesBackAtItsNewCell() throws Exception {
        Shortcut clock = appShortcut("clock", 0, 0);
        drop(clock, 0, 0);

        pickUp(clock);
        assertTrue(layout.tryPlaceItem(desktopPanel, clock, 4, 1, 0, true, desktopPanel));
        drop(clock, 1, 4);

        LauncherItem loaded = savedDesktop(saved -> saved.findItemById(clock.getId()).getCellX() == 1)
                .findItemById(clock.getId());
        assertEquals(1, loaded.getCellX());
        assertEquals(4, loaded.getCellY());
    }

    @Test
    public void folderMadeByDroppingOneIconOnAnotherHoldsBothAfterReload() throws Exception {
        Shortcut clock = appShortcut("clock", 2, 1);
        Shortcut mail = appShortcut("mail", 0, 3);
        drop(clock, 2, 1);
        drop(mail, 0, 3);

        pickUp(mail);
        drop(mail, 2, 1);

        PanelCollection desktop = savedDesktop(saved -> saved.findItemById(mail.getId()).isInFolder());
        FolderItem folder = null;
        for (LauncherItem item : desktop.getPanel(0)) {
            folder = item instanceof FolderItem ? (FolderItem) item : folder;
        }
        assertNotNull(folder);
        assertEquals(2, folder.getCellX());
        assertEquals(1, folder.getCellY());
        assertEquals(2, folder.countItems());
        GridPanel contents = folder.getContents().getPanel(0);
        assertNotNull(contents.findItemById(clock.getId()));
        assertNotNull(contents.findItemById(mail.getId()));
        // Both lie inside the folder's grid, so both are shown.
        for (LauncherItem item : contents) {
            assertTrue(item.getCellX() < contents.getColumns() && item.getCellY() < contents.getRows());
        }
    }

    @Test
    public void iconPutIntoAFolderThatIsThenRemovedLeavesNoRowBehind() throws Exception {
        FolderItem folder = new FolderItem.FolderItemBuilder(null).withCellX(1).withCellY(1).build();
        ItemModelEditor editor = layout.createEditor();
        editor.placeItem(folder, desktopPanel);
        editor.placeItem(appShortcut("clock", 0, 0), folder);
        commit(editor);
        assertEquals(1, savedRows(folder, 1));

        Shortcut mail = appShortcut("mail", 0, 0);
        editor.placeItem(mail, folder);
        editor.dropItem(folder, desktopPanel);
        commit(editor);

        assertEquals(0, savedRows(folder, 0));
        assertEquals(0, savedRows(mail, 0));
    }
}
