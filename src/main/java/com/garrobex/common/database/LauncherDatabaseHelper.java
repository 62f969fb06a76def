/*
 * Keeps the launcher's home-screen layout and per-app settings in one SQLite database, which is
 * built and migrated through the SQLiteOpenHelper callbacks. Layout rows form a chain: a panel
 * type owns collections, a collection owns ordered panels, a panel owns viewables, and each
 * viewable is extended by one shortcuts, folders or widgets row that shares its viewable_id.
 * Loading walks down that chain. It builds the GridPanels first, then attaches each item to the
 * panel whose id the item's row names, and folders recurse into their own collection. Writes go
 * through a ModelSerializer's rows or through per-row deletes, each inside a transaction, and most
 * writes end by telling BackupManager that data changed. Side tables hold frecency scores, custom
 * labels and hidden flags, keyboard shortcuts and notification channel badge settings, keyed by
 * component or package.
 */
package com.garrobex.common.database;

import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.UserManager;
import android.util.Log;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.actions.ToastAction;
import com.garrobex.blackberrylauncher.model.process.ItemProcessor;
import com.garrobex.blackberrylauncher.model.process.ModelSerializer;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.ItemModelBuilder;
import com.garrobex.blackberrylauncher.util.IdGenerator;
import com.garrobex.blackberrylauncher.database.ItemOperationVisitor;
import com.garrobex.blackberrylauncher.database.PersistableItemVisitor;
import com.garrobex.common.Logger;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.HomeReadyEvent;
import com.garrobex.shortcuts.support.ShortcutPinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates and updates the custom SQLite database for a group of Items.
 */
public class LauncherDatabaseHelper extends SQLiteOpenHelper implements WorkspaceStore {
    private static final String LOG_TAG = "DatabaseHelper";

    /**
     * Process-wide instance, created lazily by getInstance on the application context.
     */
    private static LauncherDatabaseHelper instance;

    /**
     * Each bump needs a matching case for the previous version in onUpgrade, because the upgrade
     * loop runs one case per version step and ignores versions it has no case for.
     */
    private static final int DATABASE_VERSION = 19;

    /**
     * Creation order matters: each table comes after the tables its FOREIGN KEY clauses reference,
     * so panel_types precedes panel_collections, which precedes panels, and so on.
     */
    private static final String[] allTableNames = { "panel_types", "panel_collections", "panels", "viewables", "shortcuts",
            "folders", "widgets", "keyboard_shortcuts", "frecencies", "appearances", "notification_channels" };

    /**
     * The layout and app-setting tables that resetDesktopTables drops and rebuilds;
     * keyboard_shortcuts and notification_channels are left out, so their rows survive that reset.
     */
    private static final String[] desktopTableNames = { "panel_types", "panel_collections", "panels", "viewables", "shortcuts",
            "folders", "widgets", "frecencies", "appearances" };

    /**
     * Cache of ContainerType to panel_type_id. insertDefaultPanelTypes fills it, and
     * getPanelTypeId adds entries it finds by querying. Ids are generated fresh, so this cache
     * must be refilled whenever panel_types is recreated, which the insert path does.
     */
    private HashMap<ContainerType, Long> panelTypeIds = new HashMap<>();

    /**
     * Owns the schema and default rows of the keyboard_shortcuts table; this helper only tells it
     * when to create and populate.
     */
    public final KeyboardShortcutTable keyboardShortcuts = new KeyboardShortcutTable();
    public final BackupManager backupManager;

    private LauncherDatabaseHelper(final Context context) {
        this(context, "launcher_model.db");
    }

    /**
     * Opening the writable database here forces SQLiteOpenHelper to run onConfigure, then onCreate
     * or onUpgrade as needed, then onOpen, all before the constructor returns. Any failure in
     * those callbacks therefore surfaces from construction.
     */
    protected LauncherDatabaseHelper(final Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        backupManager = new BackupManager(context);
        getWritableDatabase();
    }

    /**
     * Runs a single-value query and returns the int in the first column of the first row, or 0
     * when the query yields no rows. The cursor is closed before returning.
     */
    private int queryCount(final String query) {
        int count = 0;
        final Cursor cursor = getReadableDatabase().rawQuery(query, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        }
        cursor.close();
        return count;
    }

    /**
     * The null check and construction happen under the class lock so that two threads can't each
     * build an instance. The read for the return sits outside the lock.
     */
    public static LauncherDatabaseHelper getInstance() {
        synchronized (LauncherDatabaseHelper.class) {
            if (instance == null) {
                instance = new LauncherDatabaseHelper(LauncherApplication.getAppContext());
            }
        }
        return instance;
    }

    private void populateKeyboardShortcutsTable(final SQLiteDatabase db) {
        keyboardShortcuts.populateDefaults(db);
    }

    /**
     * Asks Android's backup service to schedule a backup of the app's data; it is called after
     * committed writes to the layout.
     */
    private void notifyDataChanged() {
        backupManager.dataChanged();
    }

    /**
     * Counts the items of one kind across every collection whose panel type matches
     * collectionType. itemType selects the table: 0 shortcuts, 4 folders, 5 widgets; any other
     * value is logged and counts as 0. Items inside folders belong to FOLDER-typed collections, so
     * asking for DESKTOP leaves them out.
     */
    public int countItems(final int itemType, final ContainerType collectionType) {
        String table;

        switch (itemType) {
            case 0:
                table = "shortcuts";
                break;
            case 4:
                table = "folders";
                break;
            case 5:
                table = "widgets";
                break;
            default:
                Logger.debugMessage("Invalid itemType: " + itemType);
                return 0;
        }

        // The join climbs from the item row through viewables, panels and panel_collections up to
        // panel_types, so that the filter can compare the type's desc text with
        // collectionType.toString().
        String query = "select count() from " + table + " AS ITEM JOIN viewables AS V ON ITEM.viewable_id= V.viewable_id"
                + " JOIN panels AS P ON V.panel_id= P.panel_id" + " JOIN panel_collections AS PC ON P.collection_id = PC.collection_id"
                + " JOIN panel_types AS PT ON PC.panel_type_id = PT.panel_type_id" + " WHERE PT.desc = '" + collectionType.toString()
                + "'";
        return queryCount(query);
    }

    /**
     * Builds one collection with its panels and their items, or returns null when the collection
     * has no panel rows, for example when id is -1 because no collection of that type exists.
     * Items are loaded only after every panel exists, since each item is placed by looking up its
     * panel id in the collection.
     */
    protected PanelCollection loadCollection(long id, ContainerType containerType) {
        PanelCollection collection = null;

        // The join repeats the collection's home_panel on every panel row, and ORDER BY
        // panel_index adds the panels in page order.
        final String query = "select collection_id, panel_id, panel_index, sticky, sticky_hint, home_panel"
                + " FROM panel_collections JOIN panels USING(collection_id) " + " WHERE collection_id= ?" + " ORDER BY panel_index";

        Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(id) });

        if (cursor.getCount() > 0) {
            collection = new PanelCollection.Builder(containerType).setId(id).build();
            while (cursor.moveToNext()) {
                long panelId = cursor.getLong(1);
                int pageIndex = cursor.getInt(2);
                boolean sticky = cursor.getInt(3) == 1;
                String stickyHint = cursor.getString(4);
                long homePanelId = cursor.getLong(5);

                GridPanel panel = new GridPanel.Builder().setId(panelId).setPageIndex(pageIndex).build();
                panel.setHint(sticky, stickyHint);

                collection.addPanel(panel);
                // home_panel defaults to -1 and generated ids never match it, so a collection
                // whose home panel was never set gets no home panel here.
                if (panelId == homePanelId) {
                    collection.setHomePanel(panel);
                }
            }

            // Shortcuts are loaded before folders and widgets. loadFolders calls back into
            // loadCollection for each folder's own collection, so nested folders load recursively.
            loadShortcuts(collection);
            loadFolders(collection);
            loadWidgets(collection);
        }
        cursor.close();

        return collection;
    }

    @Override
    public PanelCollection loadItem(final ContainerType containerType) {
        long id = getCollectionId(containerType);
        return loadCollection(id, containerType);
    }

    /**
     * Writes the current time in epoch milliseconds into the modified column. Every table that
     * takes these values must therefore have a modified column.
     */
    protected void stampModified(final ContentValues values) {
        values.put("modified", System.currentTimeMillis());
    }

    /**
     * Inserts the four built-in panel types, each with a new generated id, and records each id in
     * panelTypeIds. Calling this again adds a second row per type and replaces the cached ids with
     * the new ones.
     */
    protected void insertDefaultPanelTypes(final SQLiteDatabase db) {
        long id;

        // insert default panel types
        id = IdGenerator.getInstance().nextId();
        insertPanelType(db, id, ContainerType.DESKTOP);
        panelTypeIds.put(ContainerType.DESKTOP, id);

        id = IdGenerator.getInstance().nextId();
        insertPanelType(db, id, ContainerType.DOCK);
        panelTypeIds.put(ContainerType.DOCK, id);

        id = IdGenerator.getInstance().nextId();
        insertPanelType(db, id, ContainerType.FOLDER);
        panelTypeIds.put(ContainerType.FOLDER, id);

        id = IdGenerator.getInstance().nextId();
        insertPanelType(db, id, ContainerType.WIDGETS_POPUP);
        panelTypeIds.put(ContainerType.WIDGETS_POPUP, id);
    }

    /**
     * The panel type is stored by its toString text in desc. Lookups such as getCollectionId,
     * getPanelTypeId and countItems match on that same text.
     */
    protected void insertPanelType(final SQLiteDatabase db, final long id, final ContainerType containerType) {
        ContentValues values = new ContentValues();
        values.put("panel_type_id", id);
        values.put("desc", containerType.toString());
        stampModified(values);
        db.insert("panel_types", null, values);
    }

    /**
     * Creates one table by name with its current full schema. keyboard_shortcuts is delegated to
     * its own class, and an unknown name is only logged, so nothing is created for it.
     */
    protected void createTable(final SQLiteDatabase db, final String tableName) {
        switch (tableName) {
            case "panel_types":
                db.execSQL("CREATE TABLE " + tableName + "(panel_type_id INTEGER PRIMARY KEY, desc TEXT, modified INTEGER)");
                break;

            case "panel_collections":
                // home_panel defaults to -1, the value loadCollection treats as having no home
                // panel.
                db.execSQL("CREATE TABLE " + tableName + "(collection_id INTEGER PRIMARY KEY, panel_type_id INTEGER,"
                        + " modified INTEGER, home_panel INTEGER DEFAULT -1" + ","
                        + "FOREIGN KEY(panel_type_id) REFERENCES panel_types" + ")");
                break;

            case "panels":
                db.execSQL("CREATE TABLE " + tableName + "(panel_id INTEGER PRIMARY KEY, collection_id INTEGER,"
                        + " sticky INTEGER, sticky_hint TEXT, panel_index INTEGER, modified INTEGER" + ", "
                        + "FOREIGN KEY(collection_id) REFERENCES panel_collections" + ")");
                break;

            case "viewables":
                db.execSQL("CREATE TABLE " + tableName + "(viewable_id INTEGER PRIMARY KEY, panel_id INTEGER,"
                        + " row INTEGER, column INTEGER, row_span INTEGER, column_span INTEGER,"
                        + " label TEXT, icon BLOB, modified INTEGER" + ", "
                        + "FOREIGN KEY(panel_id) REFERENCES panels" + ")");
                break;

            case "shortcuts":
                db.execSQL("CREATE TABLE " + tableName + "(viewable_id INTEGER PRIMARY KEY, intent TEXT,"
                        + " serial_number INTEGER, app_widget_id INTEGER, restore_widget INTEGER, badge_disabled INTEGER, is_promised INTEGER,"
                        + " on_sdcard INTEGER, modified INTEGER, package_oath TEXT"
                        + ", "
                        + "FOREIGN KEY(viewable_id) REFERENCES viewables" + ")");
                break;

            case "folders":
                db.execSQL("CREATE TABLE " + tableName + " (viewable_id INTEGER PRIMARY KEY, collection_id INTEGER, modified INTEGER" + ",  "
                        + "FOREIGN KEY(viewable_id) REFERENCES viewables " + "FOREIGN KEY(collection_id) REFERENCES panel_collections" +
                        ")");
                break;

            case "widgets":
                db.execSQL("CREATE TABLE " + tableName + "(viewable_id INTEGER PRIMARY KEY, app_widget_id INTEGER,"
                        + " restore_widget INTEGER, component_name TEXT, modified INTEGER, serial_number INTEGER, is_promised INTEGER" + ", "
                        + "FOREIGN KEY(viewable_id) REFERENCES viewables" + ")");
                break;

            case "keyboard_shortcuts":
                keyboardShortcuts.createTable(db);
                break;

            case "frecencies":
                db.execSQL("CREATE TABLE " + tableName + "(frecency_id INTEGER PRIMARY KEY, " + "component_name TEXT not null, "
                        + "serial_number INTEGER, " + "frecency REAL " + ")");
                break;

            case "appearances":
                db.execSQL("CREATE TABLE " + tableName + "(appearance_id INTEGER PRIMARY KEY, " + "component_name TEXT not null, "
                        + "serial_number INTEGER, " + "label TEXT, " + "hidden INTEGER DEFAULT 0 " + ")");
                break;

            case "notification_channels":
                db.execSQL("CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY, " + "package_name TEXT not null, "
                        + "notification_channel_id TEXT, " + "show_badge INTEGER DEFAULT 0 " + ")");
                break;

            default:
                Logger.errorMessage("unknown table: " + tableName);
                break;
        }
    }

    /**
     * Runs before onCreate, onUpgrade and onOpen for each connection. Write-ahead logging lets
     * reads go on while a write transaction is open.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        Logger.infoMessage("creating database");
        // The launcher model's partial setup is triggered before any table exists. resetAllTables
        // keeps the same order between its drop and its rebuild.
        LauncherApplication.getLauncherModel().ensurePartialModel();

        // Tables, default panel types and keyboard shortcut defaults are committed together, so an
        // exception partway leaves none of them behind.
        db.beginTransaction();
        try {
            for (String tableName : allTableNames) {
                createTable(db, tableName);
            }
            insertDefaultPanelTypes(db);
            populateKeyboardShortcutsTable(db);
            db.setTransactionSuccessful();
            notifyDataChanged();
            Logger.infoMessage("created database");
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Every time the database is opened, which in practice is once per instance through the
        // constructor, a HomeReadyEvent is posted.
        super.onOpen(db);
        HomeReadyEvent.post();
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
        Logger.infoMessage("upgrading database from " + String.valueOf(oldVersion) + " to " + String.valueOf(newVersion));
        for (; oldVersion < newVersion; oldVersion++) {
            switch (oldVersion) {
                case 1: {
                    // we've encountered a really ancient version, so just do a complete
                    // wipe. Set up as new install.
                    Logger.warnMessage("Upgrading from ancient version... complete DB wipe.");
                    String[] oldTables = { "panel_types", "panel_collections", "panels", "viewables", "shortcuts", "folders", "widgets",
                            "queue", "queue_types" };
                    for (String tableName : oldTables) {
                        db.execSQL("DROP TABLE IF EXISTS " + tableName);
                    }
                    // onCreate rebuilds the full current schema and opens its own transaction
                    // inside the one SQLiteOpenHelper holds for the upgrade. The early return
                    // skips every later case, since the new tables are already current, and also
                    // skips notifyDataChanged at the end, although onCreate has already called it.
                    onCreate(db);
                    // Flags first launch so that later code treats this as a fresh install.
                    LauncherPreferences.getInstance(LauncherApplication.getAppContext()).setFirstLaunch(true);
                    return;
                }

                case 2: {
                    db.execSQL("ALTER TABLE shortcuts ADD badge_disabled INTEGER");
                    break;
                }

                case 3: {
                    db.execSQL("ALTER TABLE shortcuts ADD is_promised INTEGER DEFAULT 0");
                    break;
                }

                case 4: {
                    // add a 'modified' column to all tables
                    long now = System.currentTimeMillis();
                    String[] tableNames = { "panel_types", "panel_collections", "panels", "viewables", "shortcuts", "folders", "widgets" };
                    for (String tableName : tableNames) {
                        final String oldTableName = "old_" + tableName;

                        db.execSQL("DROP TABLE IF EXISTS " + oldTableName);
                        // Each table is rebuilt by renaming it aside, creating the new definition
                        // and copying the rows across. Any leftover old_ table from an earlier
                        // attempt is dropped first so the rename can't collide.
                        db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + oldTableName);

                        createTable(db, tableName);

                        // SELECT *, now appends the same timestamp to every copied row as an extra
                        // final value. The copy therefore needs the new table's columns to line up
                        // with the old columns plus modified at the end.
                        String cols = "*, " + now;
                        db.execSQL("INSERT INTO " + tableName + " SELECT " + cols + " from " + oldTableName);
                        db.execSQL("DROP TABLE " + oldTableName);
                    }
                    break;
                }
                case 5: {
                    // Add label column to queue table
                    db.execSQL("ALTER TABLE queue ADD label TEXT");
                    break;
                }
                case 6: {
                    // Add user id (serial number) to widget table
                    db.execSQL("ALTER TABLE widgets ADD serial_number "
                            + "INTEGER DEFAULT " + ((UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE))
                            .getSerialNumberForUser(android.os.Process.myUserHandle()));
                    break;
                }
                case 7: {
                    // Add duplicate column to queue table
                    db.execSQL("ALTER TABLE queue ADD duplicate INTEGER DEFAULT 0");
                    break;
                }
                case 8: {
                    // The table is created and then filled with its defaults in the same step, as
                    // onCreate does for new installs.
                    createTable(db, "keyboard_shortcuts");
                    keyboardShortcuts.populateDefaults(db);
                    break;
                }
                case 9: {
                    // Add frecencies table
                    createTable(db, "frecencies");
                    break;
                }
                case 10: {
                    db.execSQL("DROP TABLE IF EXISTS queue");
                    db.execSQL("DROP TABLE IF EXISTS queue_types");
                    break;
                }
                case 11: {
                    // Add restore_widget column to shortcuts and widgets tables
                    db.execSQL("ALTER TABLE shortcuts ADD restore_widget "
                            + "INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE widgets ADD restore_widget "
                            + "INTEGER DEFAULT 0");
                    break;
                }
                case 12: {
                    // Add sticky and sticky_hint column to panels
                    db.execSQL("ALTER TABLE panels ADD sticky INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE panels ADD sticky_hint TEXT");
                    break;
                }
                case 13: {
                    db.execSQL("ALTER TABLE shortcuts ADD on_sdcard INTEGER DEFAULT 0");
                    break;
                }
                case 14: {
                    db.execSQL("ALTER TABLE panel_collections ADD home_panel INTEGER DEFAULT -1");
                    break;
                }
                case 15: {
                    db.execSQL("ALTER TABLE shortcuts ADD package_oath TEXT DEFAULT NULL");
                    break;
                }
                case 16: {
                    // new table - no need to preserve data
                    createTable(db, "appearances");
                    break;
                }
                case 17: {
                    // add "is_promised" column to widgets table - default is false (0)
                    db.execSQL("ALTER TABLE widgets ADD is_promised INTEGER DEFAULT 0");
                    break;
                }
                case 18: {
                    //new table - no need to preserve data
                    createTable(db, "notification_channels");
                    break;
                }
            }
        }
        notifyDataChanged();
    }

    /**
     * Copies stored frecency scores onto matching AppCache entries. A row is matched by its
     * component and user serial, and rows with no cached entry are skipped. Entries without a row
     * keep whatever frecency they already have.
     */
    public void loadFrecencies(final AppCache appCache) {
        final SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try {
            final String query = "SELECT frecency_id, component_name, serial_number, frecency" + " FROM " + "frecencies";

            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                int componentIndex = cursor.getColumnIndex("component_name");
                int uidIndex = cursor.getColumnIndex("serial_number");
                int frecencyIndex = cursor.getColumnIndex("frecency");
                while (cursor.moveToNext()) {
                    String component = cursor.getString(componentIndex);
                    long uid = cursor.getLong(uidIndex);
                    double frecency = cursor.getDouble(frecencyIndex);
                    // unflattenFromString parses the component text that saveFrecencies wrote with
                    // flattenToString.
                    AppCache.AppCacheEntry entry = appCache.getEntry(ComponentName.unflattenFromString(component), uid);
                    if (entry != null) {
                        entry.setFrecency(frecency);
                    }
                }
                cursor.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Atomically adds items to the Database.
     */
    @Override
    public void addListener(final ItemProcessor itemProcessor) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        ModelSerializer modelSerializer;
        if (itemProcessor != null && itemProcessor instanceof ModelSerializer) {
            modelSerializer = (ModelSerializer) itemProcessor;
        } else {
            throw new IllegalArgumentException();
        }

        try {
            for (final Map.Entry<String, ArrayList<ContentValues>> table : modelSerializer.getRowsByTable().entrySet()) {
                final String tableName = table.getKey();
                for (final ContentValues values : table.getValue()) {
                    // The serializer's own ContentValues are changed in place, so each row gets
                    // the same kind of modified stamp the table schemas expect.
                    stampModified(values);
                    db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
            notifyDataChanged();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Requests a Folder be deleted from the Database.
     *
     * @param folderItem the folder to be deleted
     * @see #deleteViewable(LauncherItem)
     */
    public void deleteFolder(FolderItem folderItem) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete("folders", "viewable_id=" + folderItem.getId(), null);
            deleteViewable(folderItem);
            db.setTransactionSuccessful();
            notifyDataChanged();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Collects the rows of the item and anything it contains into a fresh ModelSerializer, then
     * writes them all through addListener in a single transaction.
     */
    public void saveDatabaseItem(ItemBase item) {
        ModelSerializer visitor = new ModelSerializer();
        item.visitItems(visitor);
        addListener(visitor);
    }

    /**
     * Requests a panel be deleted from the Database.
     *
     * @param panel the gridPanel to be deleted
     */
    public void deletePanel(GridPanel panel) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete("panels", "panel_id=" + panel.getId(), null);
            db.setTransactionSuccessful();
            notifyDataChanged();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loads all shortcuts of a given PanelCollection from the Database.
     *
     * @param collection the collection from which shortcuts will be loaded
     */
    protected void loadShortcuts(PanelCollection collection) {
        final String query = "select viewable_id, label, icon," + " row, column, row_span, column_span, panel_id, intent,"
                + " serial_number, app_widget_id, badge_disabled, is_promised, restore_widget, on_sdcard, package_oath"
                + " FROM shortcuts JOIN viewables USING(viewable_id) " + " JOIN panels USING(panel_id) "
                + " JOIN panel_collections USING(collection_id) " + " WHERE collection_id= ? " + " ORDER BY row, column";

        Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(collection.getId()) });

        ShortcutPinner shortcutPinner = ShortcutPinner.getInstance();

        ItemModelBuilder itemModelBuilder = LauncherApplication.getLauncherModel().getItemModelBuilder();

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                long viewableId = cursor.getLong(0);
                String title = cursor.getString(1);
                byte[] iconData = cursor.getBlob(2);
                int row = cursor.getInt(3);
                int column = cursor.getInt(4);
                int rowSpan = cursor.getInt(5);
                int columnSpan = cursor.getInt(6);
                long panelId = cursor.getLong(7);
                String intentUri = cursor.getString(8);
                long userSerial = cursor.getLong(9);
                // Several columns feed differently named builder fields. app_widget_id feeds
                // setPopupWidgetId, badge_disabled is inverted into visibility, restore_widget
                // becomes priority, on_sdcard becomes dimmed, and package_oath goes to setLabel.
                long popupWidgetId = cursor.getLong(10);
                boolean visible = !(cursor.getInt(11) == 1);
                boolean isLocked = cursor.getInt(12) == 1;
                int restoreWidget = cursor.getInt(13);
                boolean dimmed = cursor.getInt(14) == 1;
                String packageOath = cursor.getString(15);

                // The user manager is needed later to turn a stored user serial back into a user
                // handle when pinning.
                UserManager userManager = (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);

                Intent intent = null;
                // A null or unparsable intent URI is logged and leaves intent null. The shortcut
                // is still built, but the pending-component check below is then skipped.
                try {
                    intent = Intent.parseUri(intentUri, 0);
                } catch (Exception e) {
                    Logger.errorMessage("Failed to parse intent uri.");
                }

                BitmapDrawable icon = null;
                // Missing, empty or undecodable icon data leaves icon null, which setIconDefault
                // records.
                if (iconData != null && iconData.length > 0) {
                    Bitmap bm = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                    if (bm != null) {
                        icon = new BitmapDrawable(LauncherApplication.getAppContext().getResources(), bm);
                    }
                }

                Shortcut shortcut = new Shortcut.Builder().setId(viewableId)
                        .withTitle(title)
                        .withIcon(icon)
                        .withCellY(row)
                        .withCellX(column)
                        .withSpanY(rowSpan)
                        .setUserSerial(userSerial)
                        .withSpanX(columnSpan)
                        .setIntent(intent)
                        .setPopupWidgetId(popupWidgetId)
                        .setVisible(visible)
                        .setLocked(isLocked)
                        .setPriority(restoreWidget)
                        .setDimmed(dimmed)
                        .setLabel(packageOath)
                        .build();

                shortcut.setIconDefault(icon != null);
                // A shortcut with no stored label is marked not selectable.
                shortcut.setSelectable(title != null);

                if (isLocked) {
                    // Rows stored with is_promised = 1 get a ToastAction click action with the
                    // pending auto-install message.
                    shortcut.setClickAction(new ToastAction(R.string.auto_install_pending_start_message));
                }

                // Shortcuts that carry a shortcut id are re-pinned on every load, for the intent's
                // package and the user stored with the row.
                if (shortcut.getShortcutId() != null) {
                    shortcutPinner.pinShortcut(LauncherApplication.getAppContext(),
                            shortcut.getIntent().getPackage(),
                            shortcut.getShortcutId(),
                            userManager.getUserForSerialNumber(shortcut.getUserSerial()));
                }

                // The shortcut is disabled when its component is still pending in the item model
                // builder, or else when its user profile is in quiet mode. Otherwise it is
                // explicitly enabled, so a state left over from earlier is cleared.
                if (itemModelBuilder != null && intent != null && itemModelBuilder
                        .isPendingComponent(intent.getComponent(), userSerial)) {
                    shortcut.setDisabledState(true);
                } else if (LauncherUtils.isUserInQuietMode(userSerial)) {
                    shortcut.setDisabledState(true);
                } else {
                    shortcut.setDisabledState(false);
                }

                GridPanel panel = (GridPanel) collection.findById(panelId);
                if (panel != null) {
                    panel.addViewable(shortcut);
                }
            }
        }

        cursor.close();
    }

    /**
     * Requests a shortcut be deleted from the Database.
     *
     * @param shortcut the shortcut to be deleted
     * @see #deleteViewable(LauncherItem)
     */
    public void deleteShortcut(Shortcut shortcut) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete("shortcuts", "viewable_id=" + shortcut.getId(), null);
            deleteViewable(shortcut);
            db.setTransactionSuccessful();
            notifyDataChanged();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Handles all operations necessary to remove a LauncherViewable from the Database.
     *
     * @param item the LauncherViewable to be deleted
     */
    protected void deleteViewable(LauncherItem item) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete("viewables", "viewable_id=" + item.getId(), null);
            db.setTransactionSuccessful();
            notifyDataChanged();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Requests a widget be deleted from the Database.
     *
     * @param widgetItem the widget to be deleted
     * @see #deleteViewable(LauncherItem)
     */
    public void deleteWidget(WidgetItem widgetItem) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete("widgets", "viewable_id=" + widgetItem.getId(), null);
            deleteViewable(widgetItem);
            db.setTransactionSuccessful();
            notifyDataChanged();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteItems(final List<ItemBase> items) {
        ItemOperationVisitor visitor = new ItemOperationVisitor(this);
        for (final ItemBase item : items) {
            item.visitItems(visitor);
        }
    }

    /**
     * Moves rows that are waiting for a restored widget from originalId to pendingId in both the
     * widgets and shortcuts tables, and clears their restore flag in the same update. For example,
     * originalId 12 and pendingId 40 turn every row with app_widget_id 12 and restore_widget 1
     * into app_widget_id 40 and restore_widget 0. Returns true if either table changed at least
     * one row.
     */
    public boolean updateRestoredWidgetId(final int originalId, final int pendingId) {
        boolean modelAltered = false;
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("app_widget_id", pendingId);

            // clear the restore flag together with the new id
            values.put("restore_widget", 0);
            String whereClause = "app_widget_id=" + originalId + " AND restore_widget = 1";
            // Rows with restore_widget 0 are never matched, so running this twice with the same
            // ids changes nothing the second time.
            modelAltered |= db.update("widgets", values, whereClause, null) != 0;
            modelAltered |= db.update("shortcuts", values, whereClause, null) != 0;

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return modelAltered;
    }

    /**
     * Saves the badge setting of a notification channel in the NOTIFICATION_CHANNELS table.
     *
     * @param packageName         {@link String} packageName of the application owning the channel.
     * @param notificationChannel {@link String} channel id whose badge setting is stored
     * @param badgeDisabled       {@link Boolean} value written to the show_badge column.
     * @return true if the setting of an existing channel was changed
     */
    public boolean setBadgeEnabled(String packageName, String notificationChannel, boolean badgeDisabled) {
        boolean modelAltered = false;
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        Cursor cursor = null;

        try {
            cursor = db.query("notification_channels", null, "package_name = ? AND notification_channel_id = ?",
                    new String[] { packageName, notificationChannel }, null, null, null);

            // id and existingBadgeValue keep the values of the last matching row.
            // existingBadgeValue stays -1 when nothing matches, and that is how the insert branch
            // below is chosen.
            long id = -1;
            int existingBadgeValue = -1;

            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex("_id");
                int showBadgeIndex = cursor.getColumnIndex("show_badge");

                id = cursor.getLong(idIndex);
                existingBadgeValue = cursor.getInt(showBadgeIndex);
            }

            if (existingBadgeValue >= 0) {
                if ((badgeDisabled ? 1 : 0) != existingBadgeValue) {
                    modelAltered = true;
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("show_badge", badgeDisabled ? 1 : 0);
                    db.update("notification_channels", updateValues, "_id=" + id, null);
                }
            } else {
                ContentValues insertValues = new ContentValues();
                // New channel rows take a generated id rather than an autoincrement value, like
                // the other side tables here.
                insertValues.put("_id", IdGenerator.getInstance().nextId());
                insertValues.put("package_name", packageName);
                insertValues.put("notification_channel_id", notificationChannel);
                insertValues.put("show_badge", badgeDisabled ? 1 : 0);

                db.insert("notification_channels", null, insertValues);
            }
        } catch (SQLException e) {
            Logger.errorMessage(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The transaction is marked successful in finally, so it commits even after a logged
            // SQLException, together with whatever write finished before the failure.
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return modelAltered;
    }

    /**
     * Returns the cached id for the type, else looks it up by its desc text and caches it. Returns
     * -1 when no row matches; a miss is not cached, so each later call queries again.
     */
    public long getPanelTypeId(ContainerType containerType) {
        Long cached = panelTypeIds.get(containerType);
        if (cached != null) {
            return cached;
        }

        long result = -1;
        Cursor cursor = getReadableDatabase().rawQuery(String.format("SELECT panel_type_id FROM panel_types WHERE desc='%s'",
                containerType.toString()), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
                panelTypeIds.put(containerType, result);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Posts the same HomeReadyEvent that onOpen posts, without touching the database.
     */
    public void refreshCaches() {
        HomeReadyEvent.post();
    }

    /**
     * Replaces the whole frecencies table with the cache's current scores in one transaction.
     * Entries with a frecency of exactly 0 are not stored, and loadFrecencies leaves such entries
     * at whatever value they already hold. Each save gives its rows new ids.
     */
    public void saveFrecencies(final AppCache appCache) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("frecencies", null, null);
            for (AppCache.AppCacheEntry entry : appCache) {
                if (entry.getFrecency() == 0) {
                    continue;
                }

                final ContentValues values = new ContentValues();
                values.put("frecency_id", IdGenerator.getInstance().nextId());
                // The component is stored in flattened text form, which loadFrecencies parses
                // back. Each entry needs an intent with a component for this line to work.
                final String componentName = entry.getIntent().getComponent().flattenToString();
                values.put("component_name", componentName);
                values.put("serial_number", entry.getSerialNumber());
                values.put("frecency", entry.getFrecency());

                db.insert("frecencies", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loads all folders of a given PanelCollection from the Database.
     *
     * @param collection the collection from which folders will be loaded
     */
    protected void loadFolders(PanelCollection collection) {
        final String query = "select viewable_id, label, icon, "
                + "row, column, row_span, column_span, folders.collection_id, panel_id " + "FROM folders "
                + "JOIN viewables USING(viewable_id)  " + "JOIN panels USING(panel_id)  " + "JOIN panel_collections USING(collection_id)  "
                + "WHERE panels.collection_id= ?";

        Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(collection.getId()) });

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                long viewableId = cursor.getLong(0);
                String title = cursor.getString(1);
                byte[] iconData = cursor.getBlob(2);
                int row = cursor.getInt(3);
                int column = cursor.getInt(4);
                int rowSpan = cursor.getInt(5);
                int columnSpan = cursor.getInt(6);
                long subCollectionId = cursor.getLong(7);
                long panelId = cursor.getLong(8);

                BitmapDrawable icon = null;
                if (iconData != null && iconData.length > 0) {
                    Bitmap bm = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                    if (bm != null) {
                        icon = new BitmapDrawable(LauncherApplication.getAppContext().getResources(), bm);
                    }
                }

                // This recursion loads the folder's panels, shortcuts, folders and widgets. It
                // returns null when the folder's collection has no panel rows, and that null is
                // passed to the folder builder as is.
                PanelCollection subCollection = loadCollection(subCollectionId, ContainerType.FOLDER);
                FolderItem folderItem = new FolderItem.FolderItemBuilder(subCollection).setId(viewableId)
                        .withTitle(title)
                        .withIcon(icon)
                        .withCellY(row)
                        .withCellX(column)
                        .withSpanY(rowSpan)
                        .withSpanX(columnSpan)
                        .build();

                GridPanel panel = (GridPanel) collection.findById(panelId);
                if (panel != null) {
                    panel.addViewable((LauncherItem) folderItem);
                }
            }
        }
        cursor.close();
    }

    @Override
    public void saveItems(final List<ItemBase> items) {
        if (items != null) {
            PersistableItemVisitor visitor = new PersistableItemVisitor(this);
            for (final ItemBase item : items) {
                item.visitItems(visitor);
            }
        }
    }

    /**
     * Returns the id of one collection whose panel type desc matches the container type's text, or
     * -1 when none exists. LIMIT 1 means that if there are several such collections, only the
     * first one the query returns is used.
     */
    protected long getCollectionId(ContainerType containerType) {
        long collectionId = -1;
        final String query = "select collection_id" + " FROM panel_collections JOIN panel_types USING(panel_type_id) "
                + " WHERE desc= ? LIMIT 1";
        Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { containerType.toString() });
        if (cursor.moveToFirst()) {
            collectionId = cursor.getLong(0);
        }
        cursor.close();
        return collectionId;
    }

    /**
     * Inserts another set of the four default panel types and refreshes panelTypeIds with their
     * new ids. Existing panel_types rows are kept alongside the new ones.
     */
    public void populateCollectionTypes() {
        Logger.infoMessage("populating collection types");

        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            insertDefaultPanelTypes(db);
            db.setTransactionSuccessful();
            Log.i("DBG", "populated collection types");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies stored custom labels and hidden flags onto matching AppCache entries, which are found
     * by component and user serial. Rows without a cached entry are skipped. Any non-zero hidden
     * value counts as hidden.
     */
    public void loadAppearances(final AppCache appCache) {
        final SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try {
            final String query = "SELECT appearance_id, component_name, serial_number, label, hidden FROM appearances";

            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                int componentIndex = cursor.getColumnIndex("component_name");
                int uidIndex = cursor.getColumnIndex("serial_number");
                int labelIndex = cursor.getColumnIndex("label");
                int isHiddenIndex = cursor.getColumnIndex("hidden");
                while (cursor.moveToNext()) {
                    String component = cursor.getString(componentIndex);
                    long userSerial = cursor.getLong(uidIndex);
                    String label = cursor.getString(labelIndex);
                    int isHidden = cursor.getInt(isHiddenIndex);

                    AppCache.AppCacheEntry entry = appCache.getEntry(ComponentName.unflattenFromString(component), userSerial);
                    if (entry != null) {
                        entry.setLabel(label);
                        entry.setHidden(isHidden != 0);
                    }
                }
                cursor.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loads all widgets of a given PanelCollection from the Database.
     *
     * @param collection the collection from which widgets will be loaded
     */
    protected void loadWidgets(final PanelCollection collection) {
        final String query = "select viewable_id, app_widget_id, component_name, "
                + "row, column, row_span, column_span, panel_id, serial_number, restore_widget, is_promised "
                + "FROM widgets " + "JOIN viewables USING(viewable_id)  " + "JOIN panels USING(panel_id)  " + "JOIN panel_collections "
                + "USING(collection_id)  " + "WHERE collection_id= ?";

        Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(collection.getId()) });
        if (cursor == null) {
            return;
        }

        // is_promised is looked up by column name, while the other columns are read by position in
        // the select list.
        int indexIsPromised = cursor.getColumnIndex("is_promised");

        while (cursor.moveToNext()) {
            long viewableId = cursor.getLong(0);
            int appWidgetId = cursor.getInt(1);
            String componentName = cursor.getString(2);
            int row = cursor.getInt(3);
            int column = cursor.getInt(4);
            int rowSpan = cursor.getInt(5);
            int columnSpan = cursor.getInt(6);
            long panelId = cursor.getLong(7);
            long userSerial = cursor.getLong(8);
            int restoreWidget = cursor.getInt(9);
            int isPromised = cursor.getInt(indexIsPromised);

            ComponentName flattenedComponentName = ComponentName.unflattenFromString(componentName);
            WidgetItem widget = new WidgetItem.WidgetItemBuilder(appWidgetId, flattenedComponentName).setId(viewableId)
                    .withCellY(row)
                    .withCellX(column)
                    .withSpanY(rowSpan)
                    .withSpanX(columnSpan)
                    .withProfileId(userSerial)
                    .withInitialCellY(restoreWidget)
                    .withReserved(isPromised != 0)
                    .build();

            GridPanel panel = (GridPanel) collection.findById(panelId);
            if (panel != null) {
                panel.addViewable(widget);
            }
        }

        cursor.close();
    }

    /**
     * Fills the keyboard_shortcuts table with its defaults in its own transaction, apart from
     * database creation.
     */
    public void populateKeyboardShortcuts() {
        Logger.infoMessage("populating keyboard shortcuts");

        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            populateKeyboardShortcutsTable(db);
            db.setTransactionSuccessful();
            Log.i("DBG", "populated keyboard shortcuts");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the whole appearances table in one transaction. Only entries that carry a custom
     * label or are hidden are stored; entries with neither are skipped.
     */
    public void saveAppearances(final AppCache appCache) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("appearances", null, null);
            for (AppCache.AppCacheEntry entry : appCache) {
                if (!entry.hasLabel() && !entry.isHidden()) {
                    continue;
                }

                final ContentValues values = new ContentValues();
                values.put("appearance_id", IdGenerator.getInstance().nextId());
                final String componentName = entry.getIntent().getComponent().flattenToString();
                values.put("component_name", componentName);
                values.put("serial_number", entry.getSerialNumber());
                values.put("label", entry.getLabel());
                values.put("hidden", entry.isHidden() ? 1 : 0);

                db.insert("appearances", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes only the panel_collections row. Its panels and the items on them are not deleted
     * here.
     */
    public void deleteCollection(final PanelCollection panel) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete("panel_collections", "collection_id=" + panel.getId(), null);
            db.setTransactionSuccessful();
            notifyDataChanged();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops and rebuilds the tables named in desktopTableNames in two separate transactions, so a
     * failure while rebuilding leaves the dropped tables gone. Default panel types are inserted
     * again, which also refreshes panelTypeIds.
     */
    public void resetDesktopTables() {
        Logger.infoMessage("resetting DB tables");

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (String tableName : desktopTableNames) {
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
            db.setTransactionSuccessful();
            Log.i("DBG", "Desktop tables dropped");
        } finally {
            db.endTransaction();
        }

        db.beginTransaction();
        try {
            for (String tableName : desktopTableNames) {
                createTable(db, tableName);
            }
            insertDefaultPanelTypes(db);
            // keyboard_shortcuts is not in desktopTableNames, so this call adds its default rows
            // to a table that keeps its existing rows.
            populateKeyboardShortcutsTable(db);
            db.setTransactionSuccessful();
            Log.i("DBG", "tables recreated");
        } finally {
            db.endTransaction();
        }

        notifyDataChanged();
    }

    /**
     * Drops every table and rebuilds the full schema, repeating onCreate's sequence. The drop and
     * the rebuild use separate transactions.
     */
    public void resetAllTables() {
        Logger.infoMessage("resetting DB tables");

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (String tableName : allTableNames) {
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
            db.setTransactionSuccessful();
            Log.i("DBG", "tables dropped");
        } finally {
            db.endTransaction();
        }

        // Triggers the launcher model's partial setup between the drop and the rebuild, in the
        // same position as in onCreate.
        LauncherApplication.getLauncherModel().ensurePartialModel();

        db.beginTransaction();
        try {
            for (String tableName : allTableNames) {
                createTable(db, tableName);
            }
            insertDefaultPanelTypes(db);
            populateKeyboardShortcutsTable(db);
            db.setTransactionSuccessful();
            Log.i("DBG", "tables recreated");
        } finally {
            db.endTransaction();
        }

        notifyDataChanged();
    }

    /**
     * Returns an open cursor with one row per panel, giving the panel's type desc, page index and
     * owning collection. The caller must close it.
     */
    public Cursor queryPanels() {
        final String query = "select panel_id, desc,panel_index,collection_id" + " FROM panel_collections JOIN panel_types USING(panel_type_id) "
                + " JOIN panels USING(collection_id) ";
        return getReadableDatabase().rawQuery(query, null);
    }

    /**
     * Same columns as loadShortcuts but across all collections, and joined only to viewables, so
     * panel_id comes from the viewable row. The caller must close the cursor.
     */
    public Cursor queryShortcuts() {
        final String query = "select viewable_id, label, icon,"
                + " row, column, row_span, column_span, panel_id, intent, serial_number, app_widget_id, badge_disabled, is_promised, restore_widget, on_sdcard, package_oath"
                + " FROM shortcuts JOIN viewables USING(viewable_id) ";
        return getReadableDatabase().rawQuery(query, null);
    }

    /**
     * Lists every folder with its own collection id in folders.collection_id. The inner joins drop
     * folders whose panel or parent collection row is missing. The caller must close the cursor.
     */
    public Cursor queryFolders() {
        final String query = "select viewable_id, label, icon,"
                + " row, column, row_span, column_span, folders.collection_id, panel_id" + " FROM folders JOIN viewables USING(viewable_id) "
                + " JOIN panels USING(panel_id) " + " JOIN panel_collections USING(collection_id) ";
        return getReadableDatabase().rawQuery(query, null);
    }

    /**
     * Lists every widget with its panel id, user serial, restore flag and is_promised flag. As in
     * queryFolders, the joins drop rows whose panel or collection is gone. The caller must close
     * the cursor.
     */
    public Cursor queryWidgets() {
        final String query = "select viewable_id, app_widget_id, component_name,"
                + " row, column, row_span, column_span, panel_id, serial_number, restore_widget, is_promised"
                + " FROM widgets JOIN viewables USING(viewable_id) " + " JOIN panels USING(panel_id) "
                + " JOIN panel_collections USING(collection_id) ";
        return getReadableDatabase().rawQuery(query, null);
    }

    /**
     * Counts panels in collections whose type desc is the literal 'Desktop'. The result is
     * non-zero only if that text equals what insertPanelType stored for the desktop type.
     */
    public int countDesktopPanels() {
        String query = "select count() from panels AS P" + " JOIN panel_collections AS PC ON P.collection_id = PC.collection_id"
                + " JOIN panel_types AS PT ON PC.panel_type_id = PT.panel_type_id" + " WHERE PT.desc = 'Desktop'";
        return queryCount(query);
    }
}
