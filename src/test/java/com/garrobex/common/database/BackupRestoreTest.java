/*
 * Builds a one-panel desktop holding a single Clock shortcut, stores it through ModelSerializer,
 * and drives the BackupData agent through Robolectric's backup shadows. backup() collects what a
 * first onBackup writes, and restore() feeds those entities back with a chosen app version code.
 * The tests check a full round trip and that version 0 restores nothing. They also check that a
 * later backup given the old state emits only deletions for removed rows, and that a truncated
 * state file makes every row go out again.
 */
package com.garrobex.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataOutput;
import android.content.ComponentName;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.process.ModelSerializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.File;
import java.util.List;

/**
 * The backup framework drives BackupData: onBackup writes the launcher tables as key/value
 * entities, onRestore puts them back into an emptied database.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * The component the shortcut launches; the round-trip test compares the restored intent's
     * component with it.
     */
    private static final ComponentName CLOCK = new ComponentName("com.example.clock", "com.example.clock.Main");

    private BackupData agent;
    private Shortcut clock;

    @Before
    public void setUp() {
        // Empties the desktop tables so each test starts from the single icon added below.
        LauncherDatabaseHelper.getInstance().resetDesktopTables();
        // A desktop of one 4x5 panel holding one app icon at column 2, row 3, saved as the
        // launcher saves its layout.
        PanelCollection desktop = new PanelCollection.Builder(ContainerType.DESKTOP).build();
        // 4 columns by 5 rows, so cell (2, 3) lies inside the grid.
        GridPanel panel = new GridPanel.Builder().setColumns(4).setRows(5).build();
        desktop.addPanel(panel);
        clock = new Shortcut.Builder().withTitle("Clock").withCellX(2).withCellY(3)
                .setIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(CLOCK))
                .build();
        // The restore test expects exactly column 2, row 3 back from the database.
        clock.setCell(2, 3);
        panel.addViewable(clock);
        ModelSerializer serializer = new ModelSerializer();
        // The serializer walks every item of the desktop and is then handed to the database helper
        // as a listener.
        desktop.visitItems(serializer);
        LauncherDatabaseHelper.getInstance().addListener(serializer);

        // Robolectric creates the agent and attaches it to the test application, so onBackup and
        // onRestore can be called directly.
        agent = Robolectric.setupBackupAgent(BackupData.class);
    }

    /**
     * MODE_CREATE with MODE_TRUNCATE means a reused name starts empty, and the descriptor is both
     * readable and writable for the helper's new state.
     */
    private static ParcelFileDescriptor stateFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                | ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    /** A first backup (no old state); returns the entities the agent wrote. */
    private List<BackupDataEntity> backup() throws Exception {
        // A fresh output per call; its shadow records every entity the agent writes.
        BackupDataOutput output = org.robolectric.shadows.BackupDataOutputFactory.newInstance();
        // The helpers close the state file themselves.
        agent.onBackup(null, output, stateFile("backup-state"));
        return ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities();
    }

    /**
     * appVersionCode goes straight to onRestore, which is how the version test reaches the 0 case.
     */
    private void restore(List<BackupDataEntity> entities, int appVersionCode) throws Exception {
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : entities) {
            input.addEntity(entity);
        }
        agent.onRestore(input.build(), appVersionCode, stateFile("restore-state"));
    }

    /**
     * Returns null when the desktop container itself cannot be loaded, so tests on a wiped
     * database can assert null instead of failing on a null desktop.
     */
    private static LauncherItem loadedClock(long id) {
        PanelCollection desktop = LauncherDatabaseHelper.getInstance().loadItem(ContainerType.DESKTOP);
        return desktop == null ? null : desktop.findItemById(id);
    }

    @Test
    public void restoredBackupBringsTheIconBackToItsCell() throws Exception {
        List<BackupDataEntity> entities = backup();
        // A non-empty backup shows the layout reached the tables before the wipe.
        assertFalse(entities.isEmpty());

        // The device is wiped: the layout is gone.
        LauncherDatabaseHelper.getInstance().resetAllTables();
        // Proves the wipe removed the icon, so finding it after restore shows the restore put it
        // back.
        assertNull(loadedClock(clock.getId()));

        // Version code 1 is restored; the next test shows that 0 is not.
        restore(entities, 1);

        LauncherItem loaded = loadedClock(clock.getId());
        assertNotNull(loaded);
        assertEquals(2, loaded.getCellX());
        assertEquals(3, loaded.getCellY());
        assertEquals(CLOCK, ((Shortcut) loaded).getIntent().getComponent());
    }

    @Test
    public void restoreFromAnUnsupportedVersionWipesInsteadOfRestoring() throws Exception {
        List<BackupDataEntity> entities = backup();
        LauncherDatabaseHelper.getInstance().resetAllTables();

        // With version code 0 the agent wipes instead, so the icon stays absent.
        restore(entities, 0);

        assertNull(loadedClock(clock.getId()));
    }

    @Test
    public void laterBackupSendsOnlyChangesAndDeletesTheKeysOfRemovedRows() throws Exception {
        // The helper is driven directly so an old state can be passed, which backup() never does.
        DatabaseBackupHelper helper = new DatabaseBackupHelper(agent);
        File firstState = new File(RuntimeEnvironment.getApplication().getCacheDir(), "first-state");
        BackupDataOutput first = org.robolectric.shadows.BackupDataOutputFactory.newInstance();
        // A null old state means a full backup; the new state goes to first-state, which is read
        // back below as the old state.
        helper.performBackup(null, first, stateFile("first-state"));
        // Size of the full backup, checked later to be more than the icon's two rows.
        int written = ((ShadowBackupDataOutput) Shadow.extract(first)).getEntities().size();

        // The icon is removed; nothing else changes.
        android.database.sqlite.SQLiteDatabase db = LauncherDatabaseHelper.getInstance().getWritableDatabase();
        String[] id = { String.valueOf(clock.getId()) };
        // The icon's rows are deleted from both tables by its viewable id; no other row changes.
        db.delete("shortcuts", "viewable_id=?", id);
        db.delete("viewables", "viewable_id=?", id);

        BackupDataOutput second = org.robolectric.shadows.BackupDataOutputFactory.newInstance();
        // Reading first-state as the old state lets the helper compare and send only differences.
        helper.performBackup(ParcelFileDescriptor.open(firstState, ParcelFileDescriptor.MODE_READ_ONLY), second,
                stateFile("second-state"));

        List<BackupDataEntity> changes = ((ShadowBackupDataOutput) Shadow.extract(second)).getEntities();
        // The icon's row in viewables and in shortcuts: two deletions, and nothing written again.
        assertTrue(written > 2);
        assertEquals(2, changes.size());
        for (BackupDataEntity change : changes) {
            // A data size of -1 is how the backup framework marks a key deletion.
            assertEquals(-1, change.dataSize());
        }
    }

    @Test
    public void stateFileCutShortIsIgnoredAndEveryRowIsSentAgain() throws Exception {
        DatabaseBackupHelper helper = new DatabaseBackupHelper(agent);
        File state = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut-state");
        BackupDataOutput first = org.robolectric.shadows.BackupDataOutputFactory.newInstance();
        // Full backup whose state is written to cut-state.
        helper.performBackup(null, first, stateFile("cut-state"));
        int written = ((ShadowBackupDataOutput) Shadow.extract(first)).getEntities().size();
        // The state file loses its last bytes, e.g. when the device shut down while writing it.
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(state, "rw")) {
            // Dropping the last 3 bytes leaves a state the helper cannot read in full.
            file.setLength(file.length() - 3);
        }

        BackupDataOutput second = org.robolectric.shadows.BackupDataOutputFactory.newInstance();
        helper.performBackup(ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_ONLY), second,
                stateFile("after-cut-state"));

        // The same count as the first backup means the damaged state was treated as absent and
        // every row was sent again.
        assertEquals(written, ((ShadowBackupDataOutput) Shadow.extract(second)).getEntities().size());
    }
}
