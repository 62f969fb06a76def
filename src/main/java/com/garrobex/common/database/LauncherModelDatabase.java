/*
 * Builds the launcher's in-memory desktop, dock and widget pop-up layouts from one SQLite table
 * named favorites, in which each row is a shortcut, folder or widget keyed by the id of the
 * container that holds it. loadItem picks a root container and calls loadContainerItems. That
 * method queries the rows for one container id, adds a grid page for every screen index in use and
 * binds each row to a panel. bindFolder calls loadContainerItems again for each folder's own id,
 * so folders fill depth-first. Every query selects all columns from the same table, so the
 * column-index fields set by resolveColumnIndices stay valid across these nested loads.
 */
package com.garrobex.common.database;

import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.WidgetIdAllocator;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.process.FavoritesRowBuilder;
import com.garrobex.blackberrylauncher.model.process.ItemProcessor;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.shortcuts.support.ShortcutPinner;

import java.util.List;

/**
 * Persistent storage for the launcher's desktop, dock, folder and widget layout.
 */
public class LauncherModelDatabase extends SQLiteOpenHelper implements WorkspaceStore {

    /**
     * The names of all tables in the database.
     */
    private static final String[] TABLE_NAMES =
            new String[] {
                    "favorites"
            };
    /**
     * Singleton instance.
     */
    private static LauncherModelDatabase sInstance;
    /**
     * Tells whether a model reload is pending.
     */
    private static boolean sPendingReload;
    /**
     * Backup manager.
     */
    private final BackupManager backupManager;
    /**
     * Column positions in the favorites table, filled by resolveColumnIndices before any bind
     * method reads a cursor; the bind methods read rows through these shared fields instead of by
     * name.
     */
    public int isPromisedColumn;
    public int idColumn;
    public int titleColumn;
    public int intentColumn;
    public int containerColumn;
    public int screenColumn;
    public int cellXColumn;
    public int cellYColumn;
    public int spanYColumn;
    public int spanXColumn;
    public int itemTypeColumn;
    public int appWidgetIdColumn;
    public int isShortcutColumn;
    public int intentUriColumn;
    public int iconTypeColumn;
    public int iconPackageColumn;
    public int iconResourceColumn;
    public int iconColumn;
    public int uriColumn;
    public int displayModeColumn;
    public int appWidgetProviderColumn;
    public int modifiedColumn;
    public int restoredColumn;
    public int profileIdColumn;
    public int isOnSDCardColumn;
    public int badgeDisabledColumn;
    public int shortcutOathColumn;

    /**
     * Constructor
     *
     * @param context application context
     */
    private LauncherModelDatabase(Context context) {
        // Every instance made through getInstance shares this single database file.
        this(context, "launcher_model_public.db");
    }

    /**
     * Constructor
     *
     * @param context application context
     * @param name    database name
     */
    protected LauncherModelDatabase(final Context context, final String name) {
        // The schema version is fixed at 1, so SQLiteOpenHelper calls onCreate for a new file, and
        // onUpgrade only when the stored version is below 1.
        super(context, name, null, 1);

        // onCreate and rebuildTable use this to tell the platform's backup service that the stored
        // layout changed.
        backupManager = new BackupManager(context);

        // Force a db open.
        getWritableDatabase();
    }

    /**
     * Allocates a widget id, attempts to bind it and returns the id if successful.
     *
     * @param cn         The component name of the widget.
     * @param appWidgets appWidgetManager
     * @return The widget Id or 0 if the binding is rejected or the widget requires configuration.
     */
    private int allocateBoundWidgetId(final ComponentName cn, final AppWidgetManager appWidgets) {

        // Ids come from the application's shared allocator, so an id freed here becomes available
        // to the rest of the launcher again.
        final WidgetIdAllocator appWidgetIds = LauncherApplication.getInstance().getWidgetIdAllocator();
        final UserHandle profile = android.os.Process.myUserHandle();
        final int allocId = appWidgetIds.allocateAppWidgetId();

        // Binding uses the calling process's own user handle and no options bundle;
        // bindAppWidgetIdIfAllowed returns false when this app lacks permission to bind the
        // provider without asking the user.
        if (!appWidgets.bindAppWidgetIdIfAllowed(
                allocId, profile, cn, null)) {
            Logger.errorMessage("Unable to bind widget - " + cn.flattenToString());
            appWidgetIds.deleteAppWidgetId(allocId);
            return 0;
        } else if (appWidgets.getAppWidgetInfo(allocId).configure != null) {
            // A widget that declares a configuration activity cannot be set up without user
            // interaction, so its fresh id is released and the caller gets 0, the same result as a
            // refused bind.
            appWidgetIds.deleteAppWidgetId(allocId);
            Logger.errorMessage("Widget requires configuration. Unable to restore.");
            return 0;
        }
        // Reached only when the bind succeeded and the provider needs no configuration.
        return allocId;
    }

    /**
     * Load icon from the specified package and resource identifiers.
     *
     * @param icon_package The package whose resources hold the icon.
     * @param icon_resource The name of the resource to load.
     * @return The loaded icon, or null if loading it fails.
     */
    private Drawable loadShortcutIcon(String icon_package, String icon_resource) {
        Drawable icon = null;
        Context context = LauncherApplication.getAppContext();
        try {
            final PackageManager packageManager = context.getPackageManager();

            final Resources shortcutResources = packageManager.getResourcesForApplication(icon_package);

            final int id = shortcutResources.getIdentifier(icon_resource, null, null);

            icon = shortcutResources.getDrawable(id, null);
            icon = IconUtils.drawableToBitmapDrawable(context, icon);

        } catch (Exception e) {
            // Any failure in the lookup leaves icon null (for example an uninstalled package, an
            // unknown resource name, or getDrawable on id 0). Callers treat null as no icon.
            Logger.warnMessage("Could not load shortcut icon: " + icon_package + '/' + icon_resource);
        }

        return icon;
    }

    /**
     * Resolve column index positions of columns in collections.
     *
     * @param cursor Cursor for collection table.
     */
    private void resolveColumnIndices(final Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException on the first missing column,
        // leaving the fields after it unchanged; loadContainerItems catches that and abandons the
        // load.
        idColumn = cursor.getColumnIndexOrThrow("_id");
        titleColumn = cursor.getColumnIndexOrThrow("title");
        intentColumn = cursor.getColumnIndexOrThrow("intent");
        containerColumn = cursor.getColumnIndexOrThrow("container");
        screenColumn = cursor.getColumnIndexOrThrow("screen");
        cellXColumn = cursor.getColumnIndexOrThrow("cellX");
        cellYColumn = cursor.getColumnIndexOrThrow("cellY");
        spanYColumn = cursor.getColumnIndexOrThrow("spanY");
        spanXColumn = cursor.getColumnIndexOrThrow("spanX");
        itemTypeColumn = cursor.getColumnIndexOrThrow("itemType");
        appWidgetIdColumn = cursor.getColumnIndexOrThrow("appWidgetId");
        isShortcutColumn = cursor.getColumnIndexOrThrow("isShortcut");
        iconTypeColumn = cursor.getColumnIndexOrThrow("iconType");
        iconPackageColumn = cursor.getColumnIndexOrThrow("iconPackage");
        iconResourceColumn = cursor.getColumnIndexOrThrow("iconResource");
        // intentUriColumn and intentColumn both resolve to the intent column; bindShortcut reads
        // the intent URI through intentUriColumn.
        intentUriColumn = cursor.getColumnIndexOrThrow("intent");
        iconColumn = cursor.getColumnIndexOrThrow("icon");
        uriColumn = cursor.getColumnIndexOrThrow("uri");
        displayModeColumn = cursor.getColumnIndexOrThrow("displayMode");
        appWidgetProviderColumn = cursor.getColumnIndexOrThrow("appWidgetProvider");
        modifiedColumn = cursor.getColumnIndexOrThrow("modified");
        restoredColumn = cursor.getColumnIndexOrThrow("restored");
        profileIdColumn = cursor.getColumnIndexOrThrow("profileId");
        isOnSDCardColumn = cursor.getColumnIndexOrThrow("isOnSDCard");
        badgeDisabledColumn = cursor.getColumnIndexOrThrow("badgeDisabled");
        shortcutOathColumn = cursor.getColumnIndexOrThrow("shortcutOath");
        isPromisedColumn = cursor.getColumnIndexOrThrow("isPromised");
    }

    /**
     * Binds a widget to a panel collection, given a cursor with data loaded from the database
     *
     * @param panel      - the target panelcollection.
     * @param expectedID - the expected parent ID.
     * @param cursor     - a cursor which holds data from the database.
     */
    private void bindWidget(PanelCollection panel, long expectedID, Cursor cursor) {
        // The cursor is not moved here: the caller must already have positioned it on the widget's
        // row, as the loop in loadContainerItems does.
        if (cursor != null && cursor.getCount() > 0) {
            // Only rows of itemType 4 are bound as widgets, and loadContainerItems sends only
            // those rows here.
            if (cursor.getInt(itemTypeColumn) != 4) {
                Logger.warnMessage("Failed to bind widget: itemtype mismatch");
                return;
            }

            final AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(LauncherApplication.getAppContext());

            // Initialize parameters needed to construct
            String itemComponentName;
            int itemPanelX;
            int itemPanelY;
            int itemPanelXSpan;
            int itemPanelYSpan;
            int itemPanelId;
            int itemRestored;
            long itemParentId;
            int itemPromised;

            try {
                // The local names are crossed, but the values reach the builder in matching order:
                // the stored cellY goes to withCellY, cellX to withCellX, spanY to withSpanY and
                // spanX to withSpanX.
                itemComponentName = cursor.getString(appWidgetProviderColumn);
                itemPanelX = cursor.getInt(cellYColumn);
                itemPanelY = cursor.getInt(cellXColumn);
                itemPanelXSpan = cursor.getInt(spanYColumn);
                itemPanelYSpan = cursor.getInt(spanXColumn);
                itemPanelId = cursor.getInt(screenColumn);
                itemRestored = cursor.getInt(restoredColumn);
                itemParentId = cursor.getLong(containerColumn);
                itemPromised = cursor.getInt(isPromisedColumn);
            } catch (Exception e) {
                Logger.errorMessage("Failed to bind widget: ");
                return;
            }

            // The query returns all the items of the container, so the container of the widget is verified
            if (itemParentId != expectedID) {
                Logger.warnMessage("Failed to bind widget: parent mismatch");
                return;
            }

            // The provider column holds a flattened component name such as "pkg/.Cls";
            // unflattenFromString returns null for text without a slash.
            ComponentName widgetComponentName = ComponentName.unflattenFromString(itemComponentName);
            int widgetId = 0;
            long itemId;
            int itemProfileId;

            try {
                // A row whose stored id is unknown to AppWidgetManager, for example after a
                // restore to a new device, gets a newly allocated and bound id instead.
                itemId = cursor.getLong(idColumn);
                widgetId = cursor.getInt(appWidgetIdColumn);
                itemProfileId = cursor.getInt(profileIdColumn);

                if (appWidgetManager.getAppWidgetInfo(widgetId) == null) {
                    widgetId = allocateBoundWidgetId(widgetComponentName, appWidgetManager);
                }
            } catch (Exception e) {
                // Integer.MIN_VALUE marks the id and profile as unread, so the builder calls after
                // construction skip setId and withProfileId. widgetId keeps whatever value it held
                // when the exception was thrown.
                itemId = Integer.MIN_VALUE;
                itemProfileId = Integer.MIN_VALUE;
            }

            // Covers a stored id of 0 and a failed read above. For example, if the first
            // allocation returned 0, allocation is tried once more; a second 0 still reaches the
            // builder.
            if (widgetId == 0) {
                widgetId = allocateBoundWidgetId(widgetComponentName, appWidgetManager);
            }


            // Construct the widget
            WidgetItem.WidgetItemBuilder builder = new WidgetItem.WidgetItemBuilder(widgetId, widgetComponentName)
                    .withCellY(itemPanelX)
                    .withCellX(itemPanelY)
                    .withReserved(itemPromised != 0)
                    .withInitialCellY(itemRestored)
                    .withSpanY(itemPanelXSpan)
                    .withSpanX(itemPanelYSpan);

            // Without an id, the built widget keeps whatever id WidgetItem.WidgetItemBuilder gives
            // it by default.
            if (itemId != Integer.MIN_VALUE) {
                builder.setId(itemId);
            }

            if (itemProfileId != Integer.MIN_VALUE) {
                builder.withProfileId((long) itemProfileId);
            }

            WidgetItem widget = builder.build();

            if (widget == null) {
                Logger.errorMessage("Failed to bind widget: ");
                return;
            }

            Logger.infoMessage("Widget Parent = " + String.valueOf(expectedID));
            Logger.infoMessage(widget.toString());

            // Place widget on screen
            placeItemOnScreen(panel, widget, itemPanelId);

        } else {
            Logger.warnMessage("Failed to bind widget: cursor error");
        }
    }

    private void placeItemOnScreen(PanelCollection panel, LauncherItem item, int itemPanelId) {

        // The page index is the row's screen value; for a widget, each page from 1 up to the
        // highest screen in use was added by loadContainerItems, and page 0 by the code that
        // created the panel collection.
        final GridPanel gp = panel.getPanel(itemPanelId);

        // When the page is missing, the item is dropped without a log message; only null arguments
        // are logged.
        if (item != null && panel != null) {
            if (gp != null) {
                // On an overlap, the stored layout wins for the later row: the viewable at the new
                // item's origin cell is removed and the new item is added in its place. For
                // example, an item at column 2, row 3 removes whatever GridPanel reports at (2,
                // 3), even when the overlap is only at a cell further along the span.
                if (gp.isRegionOccupied(item.getCellX(), item.getCellY(), item.getSpanX(), item.getSpanY())) {
                    gp.removeViewable(gp.getViewableAt(item.getCellX(), item.getCellY()));
                    Logger.warnMessage("Desktop Conflict detected in screen " + String.valueOf(itemPanelId) +
                            " Column: " + String.valueOf(item.getCellX()) +
                            " Row: " + String.valueOf(item.getCellY()) +
                            " Column Span: " + String.valueOf(item.getSpanX()) +
                            " Row Span: " + String.valueOf(item.getSpanY()));
                }

                // Place item on screen
                gp.addViewable(item);
            }

        } else
            Logger.errorMessage("null arguments detected. ");
    }

    private void bindPopUpWidget(WidgetItem popUpWidget) {

        // readPopUpWidget returns null when no widget id could be bound, so a shortcut whose
        // pop-up widget failed still loads without it.
        if (popUpWidget == null) {
            Logger.warnMessage("Unable to bind popUpWidget. Its null");
            return;
        }

        // The pop-up panel comes from LayoutManager, not from the collection being loaded, so this
        // works even while the desktop or dock is being built.
        if (!LayoutManager.getInstance().getWidgetsPopupPanel().addViewable(popUpWidget)) {
            Logger.warnMessage("Failed to bind popup widget to panel.");
        }

    }

    /**
     * A process-wide flag that the database only stores; it is set and read only through these two
     * static accessors.
     */
    public static void setPendingReload(boolean enabled) {
        sPendingReload = enabled;
    }

    public static boolean isPendingReload() {
        return sPendingReload;
    }

    /**
     * Reads the pop-up widget that a shortcut row refers to through its appWidgetId column; the
     * caller must have the cursor on that shortcut's row.
     */
    private WidgetItem readPopUpWidget(Cursor cursor) {
        int widgetId;
        String componentName;
        int appWidgetSpanX;
        int appWidgetSpanY;
        int restored;

        final AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(LauncherApplication.getAppContext());

        try {
            // As in bindWidget, the stored spanY reaches withSpanY and spanX reaches withSpanX
            // despite the crossed local names.
            widgetId = cursor.getInt(appWidgetIdColumn);
            componentName = cursor.getString(appWidgetProviderColumn);
            appWidgetSpanX = cursor.getInt(spanYColumn);
            appWidgetSpanY = cursor.getInt(spanXColumn);
            restored = cursor.getInt(restoredColumn);

        } catch (Exception e) {

            Logger.errorMessage("Failed to bind widget: ");
            return null;
        }

        ComponentName widgetComponentName = ComponentName.unflattenFromString(componentName);

        // An id the manager no longer knows is replaced by a newly bound one; the caller compares
        // ids to pick up the change.
        if (appWidgetManager.getAppWidgetInfo(widgetId) == null) {
            widgetId = allocateBoundWidgetId(widgetComponentName, appWidgetManager);
        }

        // 0 means allocateBoundWidgetId could not bind, or the widget needs configuration, so no
        // pop-up widget exists.
        if (widgetId == 0) {
            return null;
        }

        // Construct the widget
        WidgetItem widget = new WidgetItem.WidgetItemBuilder(widgetId, widgetComponentName)
                .withCellY(-1)
                .withCellX(-1)
                .withInitialCellY(restored)
                .withSpanY(appWidgetSpanX)
                .withSpanX(appWidgetSpanY)
                .build();

        if (widget == null) {
            Logger.errorMessage("Failed to bind widget: ");
            return null;
        }

        Logger.infoMessage("Pop up Widget");
        Logger.infoMessage(widget.toString());

        return widget;
    }

    /**
     * Get singleton instance of LauncherModelDatabase.
     *
     * @return The singleton instance.
     */
    public static LauncherModelDatabase getInstance() {
        // Locking on the class object makes concurrent first calls create exactly one instance;
        // the constructor opens the database, so that work happens once, on the first caller's
        // thread.
        synchronized (LauncherModelDatabase.class) {
            if (sInstance == null) {
                sInstance = new LauncherModelDatabase(LauncherApplication.getAppContext());
            }
        }
        // Read after the lock is released; once set, sInstance is never reassigned here.
        return sInstance;
    }

    /**
     * Binds a shortcut to a panel collection, given a cursor with data loaded from the database
     *
     * @param panel      - the target panelcollection.
     * @param expectedID - the expected parent ID.
     * @param cursor     - a cursor which holds data from the database.
     */
    private void bindShortcut(PanelCollection panel, long expectedID, Cursor cursor) {

        // Initialize parameters needed to construct
        long itemId;
        String itemTitle;
        byte[] itemIcon;
        Intent intent;
        int itemPanelId;
        int itemPanelX;
        int itemPanelY;
        long parentId;
        long appWidgetId;
        long profileId;
        boolean isPromise;
        boolean isOnSD;
        String shortcutOath;
        int restored;
        String iconPackage;
        String iconResource;

        // Used later only to map the stored user serial number back to a UserHandle when pinning.
        UserManager userManager = (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        final ShortcutPinner shortcutPinner = ShortcutPinner.getInstance();


        // As with bindWidget, the caller positions the cursor; only rows of itemType 0 or 1 are
        // handled, and other types are logged and skipped.
        if (cursor != null && cursor.getCount() > 0) {

            if (cursor.getInt(itemTypeColumn) == 1 || cursor.getInt(itemTypeColumn) == 0) {
                // Load data for the shortcuts
                itemId = cursor.getLong(idColumn);
                itemTitle = cursor.getString(titleColumn);
                itemIcon = cursor.getBlob(iconColumn);
                // The crossed names cancel out: the stored cellY goes to withCellY and cellX to
                // withCellX. The shortcut is always built with a 1x1 span, whatever spans are
                // stored.
                itemPanelX = cursor.getInt(cellYColumn);
                itemPanelY = cursor.getInt(cellXColumn);
                parentId = cursor.getLong(containerColumn);
                itemPanelId = cursor.getInt(screenColumn);
                String intentIn = cursor.getString(intentUriColumn);
                appWidgetId = cursor.getLong(appWidgetIdColumn);
                profileId = cursor.getInt(profileIdColumn);
                // Both flags are true only when the stored integer is exactly 1; 0, 2 or NULL
                // (read as 0) give false.
                isPromise = cursor.getInt(isPromisedColumn) == 1;
                isOnSD = cursor.getInt(isOnSDCardColumn) == 1;
                shortcutOath = cursor.getString(shortcutOathColumn);
                // The restored column is passed on as the shortcut's priority.
                restored = cursor.getInt(restoredColumn);

                int iconType = cursor.getInt(iconTypeColumn);
                iconPackage = cursor.getString(iconPackageColumn);
                iconResource = cursor.getString(iconResourceColumn);

                //Check so that the expected parent matches the shortcut's parent.
                if (parentId != expectedID) {
                    Logger.warnMessage("Failed to bind shortcut: parent mismatch");
                    return;
                }

                try {
                    // Intent.parseUri throws URISyntaxException on a malformed string and
                    // NullPointerException on a NULL intent column; both drop the row.
                    intent = Intent.parseUri(intentIn, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.errorMessage("Failed to parse intent uri.");
                    return;
                }

                /** Proceed and build the shortcut icon drawable based on the icon type. */
                Drawable icon = null;
                // iconType 1 decodes the icon blob stored in the row. Type 0 and every other value
                // look the icon up by package and resource name, which yields null if the lookup
                // fails.
                switch (iconType) {
                    case 0:
                        icon = loadShortcutIcon(iconPackage, iconResource);
                        break;
                    case 1:

                        // A null blob is logged; an empty or undecodable blob makes
                        // decodeByteArray return null, which leaves icon null without a log
                        // message.
                        if (itemIcon != null && itemIcon.length >= 0) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(itemIcon, 0, itemIcon.length);
                            if (bitmap != null) {
                                icon = new BitmapDrawable(LauncherApplication.getAppContext().getResources(), bitmap);
                            }
                        } else {
                            Logger.errorMessage("Failed to parse Icon Bitmap.");
                        }
                        break;

                    default:
                        icon = loadShortcutIcon(iconPackage, iconResource);
                }

                boolean hasIcon;
                boolean hasLabel;

                // A nonzero appWidgetId links the shortcut to a pop-up widget stored in the same
                // row. That widget is bound to the pop-up panel before the shortcut is built, so
                // the shortcut can carry the id actually in use.
                if (appWidgetId != 0) {
                    WidgetItem popUpWidget = readPopUpWidget(cursor);
                    bindPopUpWidget(popUpWidget);

                    // If the widget had to be re-bound, the shortcut keeps the new id. For
                    // example, a stored 57 that AppWidgetManager no longer knows, re-bound as 63,
                    // makes setPopupWidgetId receive 63.
                    if (popUpWidget != null && popUpWidget.getAppWidgetId() != appWidgetId) {
                        appWidgetId = popUpWidget.getAppWidgetId();
                    }
                }

                // Construct the shortcut
                Shortcut.Builder shortcutBuilder = new Shortcut.Builder()
                        .setId(itemId)
                        .withTitle(itemTitle)
                        .setLocked(isPromise)
                        .setDimmed(isOnSD)
                        .setLabel(shortcutOath)
                        .setUserSerial(profileId)
                        .setPriority(restored)
                        .withCellY(itemPanelX)
                        .withCellX(itemPanelY)
                        .withSpanY(1)
                        .withSpanX(1)
                        .setIntent(intent)
                        .setPopupWidgetId(appWidgetId);

                // With no icon, Shortcut.Builder keeps its own default.
                if (icon != null) {
                    shortcutBuilder.withIcon(icon);
                }

                final Shortcut shortcut = shortcutBuilder.build();

                // The shortcut is marked as having a default icon only when an icon drawable was
                // actually produced, and as selectable only when the title column was not NULL.
                hasIcon = !(icon == null);
                hasLabel = !(itemTitle == null);

                shortcut.setIconDefault(hasIcon);
                shortcut.setSelectable(hasLabel);

                // pin shortcut
                if(shortcut.getShortcutId() != null){
                    // Shortcuts that carry a shortcut id are pinned for the package named by the
                    // intent, under the user that the stored serial resolves to.
                    shortcutPinner.pinShortcut(LauncherApplication.getAppContext(), shortcut.getIntent().getPackage(), shortcut.getShortcutId(), userManager.getUserForSerialNumber(shortcut.getUserSerial()));
                }

                // A component that the package tracker reports as unavailable for this profile
                // disables the shortcut first; otherwise a profile in quiet mode disables it.
                // Every other case explicitly re-enables it.
                if (LauncherApplication.getInstance().getPackageTracker().isComponentUnavailable(intent.getComponent(), profileId)) {
                    shortcut.setDisabledState(true);
                } else if (LauncherUtils.isUserInQuietMode(profileId)) {
                    shortcut.setDisabledState(true);
                } else {
                    shortcut.setDisabledState(false);
                }

                // Only desktop items keep their screen index
                if (expectedID != -100L) {
                    itemPanelId = 0;
                }

                // place shortcut on screen
                placeItemOnScreen(panel, shortcut, itemPanelId);

            } else {
                Logger.warnMessage("Failed to bind widget: itemtype mismatch");
            }

        } else {
            Logger.warnMessage("Failed to add shortcut: cursor error");
        }
    }

    /**
     * Unlike the other bind methods, this one walks the whole folders cursor itself, starting from
     * before the first row.
     */
    private void bindFolder(PanelCollection panel, long expectedID, Cursor cursor) {
        // An empty folders cursor is logged as an error even though a container with no folders is
        // a normal case.
        if (cursor != null && cursor.getCount() > 0) {

            while (cursor.moveToNext()) {
                // Initialize parameters needed to construct
                long id;
                String shortcutLabel;
                byte[] shortcutIcon;
                int itemPanelId;
                int itemPanelX;
                int itemPanelY;
                int itemPanelXSpan;
                int itemPanelYSpan;
                // check if folder

                if (cursor.getInt(itemTypeColumn) == 2) {

                    // Load data for the folder
                    id = cursor.getLong(idColumn);
                    shortcutLabel = cursor.getString(titleColumn);
                    shortcutIcon = cursor.getBlob(iconColumn);
                    // Coordinates and spans keep their stored order here too: cellY reaches
                    // withCellY and spanX reaches withSpanX.
                    itemPanelX = cursor.getInt(cellYColumn);
                    itemPanelY = cursor.getInt(cellXColumn);
                    itemPanelXSpan = cursor.getInt(spanYColumn);
                    itemPanelYSpan = cursor.getInt(spanXColumn);
                    itemPanelId = cursor.getInt(screenColumn);
                    long folderParentID = cursor.getLong(containerColumn);

                    //Check so that the expected parent matches the folder's parent.
                    if (folderParentID != expectedID) {
                        // A folder whose container differs from the expected id is skipped, and
                        // the loop continues with the next row.
                        continue;
                    }

                    // Convert byte array to drawable icon object
                    BitmapDrawable folderIcon = null;
                    // An empty or undecodable blob leaves folderIcon null, and the builder
                    // receives null.
                    if (shortcutIcon != null && shortcutIcon.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(shortcutIcon, 0, shortcutIcon.length);
                        if (bitmap != null) {
                            folderIcon = new BitmapDrawable(LauncherApplication.getAppContext().getResources(), bitmap);
                        }
                    }

                    // create container for folder
                    PanelCollection itemContainer = createFolderContainer();

                    // Construct Folder
                    FolderItem folderItem = new FolderItem.FolderItemBuilder(itemContainer)
                            .setId(id)
                            .withTitle(shortcutLabel)
                            .withIcon(folderIcon)
                            .withCellY(itemPanelX)
                            .withCellX(itemPanelY)
                            .withSpanY(itemPanelXSpan)
                            .withSpanX(itemPanelYSpan)
                            .build();

                    // place folder on screen
                    placeItemOnScreen(panel, folderItem, itemPanelId);

                    // The folder is placed before its contents load, and its dimensions are
                    // adjusted only after loadContainerItems has filled its container.
                    Logger.infoMessage("Adding shortcuts who is contained in " + String.valueOf(id));

                    // find contained items
                    loadContainerItems(itemContainer, id);

                    // adjust folder dimensions
                    folderItem.adjustDimensions();

                    // The recursive loadContainerItems call reassigns the shared column-index
                    // fields; they come back unchanged because every query selects all columns of
                    // the same table.
                    Logger.infoMessage("Folder Parent = " + String.valueOf(expectedID));
                    Logger.infoMessage(folderItem.toString());

                } else {
                    Logger.warnMessage("Failed to bind folder: itemtype mismatch");
                }
            }

        } else {
            Logger.warnMessage("Failed to add folder: cursor error");
        }

    }

    private void notifyBackupChanged() {
        // Only flags that data changed; the backup framework decides when to run the backup.
        backupManager.dataChanged();
    }

    /**
     * Each folder gets its own collection with one page at index 0, built with GridPanel.Builder's
     * default rows and columns; loadContainerItems may add more pages for higher screen indices.
     */
    private PanelCollection createFolderContainer() {
        PanelCollection folder = new PanelCollection.Builder(ContainerType.FOLDER).build();

        GridPanel handle = new GridPanel.Builder()
                .setPageIndex(0)
                .build();

        folder.addPanel(handle);

        return folder;
    }

    /**
     * The desktop loads rows whose container is -100; its page 0 also becomes the home panel.
     */
    private PanelCollection createDesktopPanel() {
        // create a new panelcollection and set up the basic panels.
        int numRows = LauncherApplication.getAppContext().getResources()
                .getInteger(R.integer.config_number_of_desktop_rows);
        // Rows and columns come from resource integers, so the grid size can vary with the device
        // configuration.
        int numCols = LauncherApplication.getAppContext().getResources()
                .getInteger(R.integer.config_number_of_desktop_columns);

        PanelCollection panelCollection = new PanelCollection.Builder(ContainerType.DESKTOP).build();

        GridPanel defaultPanel =
                new GridPanel.Builder()
                        .setPageIndex(0)
                        .setRows(numRows)
                        .setColumns(numCols)
                        .build();
        panelCollection.addPanel(defaultPanel);
        // Only page 0 is the home panel; pages that loadContainerItems adds later are never made
        // home here.
        panelCollection.setHomePanel(defaultPanel);

        // Pages 1 and up are added inside loadContainerItems from the highest screen index stored
        // for this container.
        loadContainerItems(panelCollection, -100L);

        return panelCollection;
    }

    /**
     * The dock loads rows whose container is -101 and uses its own row and column counts for page
     * 0.
     */
    private PanelCollection createDockPanel() {
        // create a new panelcollection and set up the basic panels.
        int numRows = LauncherApplication.getAppContext().getResources()
                .getInteger(R.integer.config_number_of_dock_rows);
        int numCols = LauncherApplication.getAppContext().getResources()
                .getInteger(R.integer.config_number_of_dock_columns);

        PanelCollection panelCollection = new PanelCollection.Builder(ContainerType.DOCK).build();

        GridPanel defaultPanel =
                new GridPanel.Builder()
                        .setPageIndex(0)
                        .setRows(numRows)
                        .setColumns(numCols)
                        .build();
        panelCollection.addPanel(defaultPanel);

        // Extra dock pages that loadContainerItems adds use the desktop row and column counts, not
        // the dock's.
        loadContainerItems(panelCollection, -101L);

        return panelCollection;
    }

    private PanelCollection createWidgetsPopUpPanel() {
        // create a new panelcollection and set up the basic panels.
        PanelCollection panelCollection = new PanelCollection.Builder(ContainerType.WIDGETS_POPUP).build();

        // No page index, row or column count is set, so GridPanel.Builder defaults apply.
        GridPanel widgetPopUpPanel =
                new GridPanel.Builder()
                        .build();

        // The pop-up panel is unbounded (addViewable checks no bounds) and gets no items here.
        // Pop-up widgets reach it through bindPopUpWidget while shortcuts load.
        panelCollection.addPanel(widgetPopUpPanel);

        return panelCollection;
    }

    @Override
    public void addListener(ItemProcessor itemProcessor) {
        boolean isFavoritesRowBuilder = itemProcessor instanceof FavoritesRowBuilder;
    }

    @Override
    public PanelCollection loadItem(ContainerType type) {

        // Stays null for container types without a case, such as FOLDER, so callers must handle a
        // null result.
        PanelCollection panelCollection = null;

        switch (type) {
            case DESKTOP:
                Logger.infoMessage("Generating Desktop");
                panelCollection = createDesktopPanel();
                break;
            case DOCK:
                Logger.infoMessage("Generating Dock");
                panelCollection = createDockPanel();
                break;
            case WIDGETS_POPUP:
                Logger.infoMessage("Generating WidgetPopUp Panel");
                panelCollection = createWidgetsPopUpPanel();
                break;

            // Folder collections are built only through bindFolder, not through this method.
            default:
                Logger.errorMessage("Unsupported panelCollectionType "
                        + type.toString());
        }

        return panelCollection;
    }

    protected void createTable(SQLiteDatabase db, String tableName) {
        switch (tableName) {
            case "favorites":
                // The columns here must match the names that resolveColumnIndices looks up, or
                // every load aborts. appWidgetProvider is declared INTEGER but holds flattened
                // component names; SQLite's type affinity keeps non-numeric text as TEXT.
                db.execSQL(
                        "CREATE TABLE favorites("
                                + "_id INTEGER PRIMARY KEY, "
                                + "title TEXT, "
                                + "intent TEXT,"
                                + "container INTEGER, "
                                + "screen INTEGER, "
                                + "cellX INTEGER, "
                                + "cellY INTEGER, "
                                + "spanY INTEGER, "
                                + "spanX INTEGER, "
                                + "itemType INTEGER, "
                                + "appWidgetId INTEGER, "
                                + "isShortcut INTEGER, "
                                + "iconType INTEGER, "
                                + "iconPackage TEXT, "
                                + "iconResource TEXT, "
                                + "icon BLOB, "
                                + "uri TEXT, "
                                + "displayMode INTEGER, "
                                + "appWidgetProvider INTEGER, "
                                + "modified INTEGER, "
                                + "restored INTEGER, "
                                + "profileId INTEGER, "
                                + "isOnSDCard INTEGER, "
                                + "badgeDisabled INTEGER, "
                                + "shortcutOath TEXT, "
                                + "isPromised INTEGER "
                                + ");");
                break;

            // Unknown names are only logged, so onCreate still commits the tables it did create.
            default:
                Logger.errorMessage("unknown tableName: " + tableName);
                break;
        }
    }

    protected void loadContainerItems(PanelCollection panelCollection, long parentId) {

        // Three separate queries on the same container: all rows to bind, the distinct screen
        // indices (largest first) to size the page list, and the folder rows (itemType 2) for
        // bindFolder.
        Cursor itemsCursor = getReadableDatabase().rawQuery("select * FROM favorites WHERE container = ?", new String[]{String.valueOf(parentId)});
        Cursor uniqueScreenCursor = getReadableDatabase().rawQuery("select DISTINCT screen FROM favorites WHERE container = ? ORDER BY screen DESC", new String[]{String.valueOf(parentId)});
        Cursor foldersCursor = getReadableDatabase().rawQuery("SELECT * FROM favorites WHERE container = ? AND itemType = ? ", new String[]{String.valueOf(parentId), String.valueOf(2)});
        // Stays 0 when no screen is found, so no extra pages are added beyond the caller's page 0.
        int maxScreenId = 0;

        // Every extra page created below uses the desktop grid size, whichever container type is
        // being loaded.
        int numRows = LauncherApplication.getAppContext().getResources()
                .getInteger(R.integer.config_number_of_desktop_rows);
        int numCols = LauncherApplication.getAppContext().getResources()
                .getInteger(R.integer.config_number_of_desktop_columns);

        if (itemsCursor != null && uniqueScreenCursor != null) {

            // A container with no rows returns here after closing all three cursors, leaving the
            // collection with only the pages its creator added. An empty folder keeps its single
            // page.
            if (itemsCursor.getCount() <= 0 || uniqueScreenCursor.getCount() <= 0) {
                Logger.errorMessage("Received Unexpected results from querying for Shortcuts.");
                itemsCursor.close();
                uniqueScreenCursor.close();
                foldersCursor.close();
                return;
            } else {
                // Some debug statement to check if query worked.
                Logger.debugMessage("QUERY_FOR_PANEL_COLLECTION_ID_BY_CONTAINER:" + String.valueOf(itemsCursor.getCount()) + " Columns Count - " + String.valueOf(itemsCursor.getColumnCount()));
                Logger.debugMessage("QUERY_FOR_UNIQUE_SCREENS: " + String.valueOf(uniqueScreenCursor.getCount()) + " Columns Count - " + String.valueOf(uniqueScreenCursor.getColumnCount()));
                Logger.debugMessage("QUERY_FOR_ITEM_BY_TYPE: " + String.valueOf(foldersCursor.getCount()) + " Columns Count - " + String.valueOf(foldersCursor.getColumnCount()));
            }
        } else {
            // rawQuery returns a cursor, possibly empty, rather than null, so this branch is
            // defensive.
            Logger.errorMessage("Received Unexpected results from querying for Shortcuts.");
            return;
        }

        // Update column metadata based on queried collection table.
        try {
            // Must run before any bind method reads a row, because they all read through the index
            // fields set here.
            resolveColumnIndices(itemsCursor);
        } catch (IllegalArgumentException e) {
            Logger.errorMessage("Unable to retrieve all column indices. Aborting layout update.");
            return;
        }

        // Because of ORDER BY screen DESC, the first row holds the highest screen. For example,
        // screens {0, 2, 5} give maxScreenId 5, so pages 1 to 5 are added, including pages 1, 3
        // and 4, which hold no items.
        if (uniqueScreenCursor.moveToNext()) {
            maxScreenId = uniqueScreenCursor.getInt(uniqueScreenCursor.getColumnIndexOrThrow("screen"));
        }

        // Create previously unused panels
        for (int currentScreen = 1; currentScreen <= maxScreenId; currentScreen++) {
            GridPanel screen =
                    new GridPanel.Builder()
                            .setPageIndex(currentScreen)
                            .setRows(numRows)
                            .setColumns(numCols)
                            .build();

            // Pages are added in ascending index order after the caller's page 0, and
            // placeItemOnScreen looks them up by index.
            panelCollection.addPanel(screen);
        }

        // No longer needed once maxScreenId is known.
        uniqueScreenCursor.close();

        // Load the folders and their contained items first
        bindFolder(panelCollection, parentId, foldersCursor);

        // bindFolder recursively loads each folder's contents with their own cursors while this
        // method's itemsCursor stays open.
        foldersCursor.close();

        // Load shortcuts
        while (itemsCursor.moveToNext()) {
            // The shared index fields were reassigned by the nested folder loads, but they hold
            // the same positions because every query selects all columns.
            int cursorType = itemsCursor.getInt(itemTypeColumn);
            // Each row's own container is passed as the expected parent, which is the id this
            // query filtered on.
            long itemExpectedID = itemsCursor.getLong(containerColumn);

            switch (cursorType) {
                // The switch leaves the cursor on the current row; the bind methods read from it
                // and never move it.
                case 4:
                    bindWidget(panelCollection, itemExpectedID, itemsCursor);
                    break;

                case 1:
                    bindShortcut(panelCollection, itemExpectedID, itemsCursor);
                    break;

                case 0:
                    bindShortcut(panelCollection, itemExpectedID, itemsCursor);
                    break;

                // Folder rows (type 2) also arrive here, since they were already bound through
                // foldersCursor above.
                default:
                    Logger.errorMessage("Unsupported itemType: " + String.valueOf(cursorType));
            }
        }

        // Closed only on this path; the early-return paths above close their own cursors.
        itemsCursor.close();
    }

    @Override
    public void saveItems(List<ItemBase> items) {
    }

    @Override
    public void deleteItems(List<ItemBase> items) {
    }


    // SQLiteOpenHelper

    /**
     * Recreates the favorites table, discarding its contents.
     */
    public void rebuildTable() {
        // getWritableDatabase opens the database, or reuses it if open, and applies onConfigure
        // and onCreate as needed.
        SQLiteDatabase db = this.getWritableDatabase();
        // Rename, create and drop commit together; if any step throws, endTransaction rolls back
        // and the original favorites table with its rows stays in place.
        db.beginTransaction();
        try {
            // Renaming first frees the name for the new empty table while the old data still
            // exists until the drop.
            db.execSQL("ALTER TABLE favorites RENAME TO favorites_delete");

            Log.i("DBG", "tables renamed");
            createTable(db, "favorites");
            Log.i("DBG", "tables recreated");
            // IF EXISTS keeps the drop from failing if the renamed table is already gone.
            db.execSQL("DROP TABLE IF EXISTS favorites_delete");
            Log.i("DBG", "tables dropped");


            // Without this call, endTransaction in the finally block rolls back all three
            // statements.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Reached only if the transaction committed; an exception above skips the backup
        // notification.
        notifyBackupChanged();
    }

    @Override
    public void onConfigure(SQLiteDatabase sqLiteDatabase) {
        // onConfigure runs before onCreate and onUpgrade each time the database opens, so
        // write-ahead logging is set before any schema work or query.
        sqLiteDatabase.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file has no schema yet, inside the constructor's forced
        // open.
        Logger.infoMessage("creating database");
        // All tables are created in one transaction, so a failure leaves no partial schema.
        sqLiteDatabase.beginTransaction();
        try {
            for (String tableName : TABLE_NAMES) {
                createTable(sqLiteDatabase, tableName);
            }

            // The commit happens only at endTransaction in the finally block, after the backup
            // notification below has already been sent.
            sqLiteDatabase.setTransactionSuccessful();

            // Signals the backup service that there is new data to include in the next backup.
            notifyBackupChanged();

            Logger.infoMessage("created database");

        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // No schema change is made; each version step from oldVersion to newVersion only logs.
        Logger.infoMessage("upgrading database from " + String.valueOf(oldVersion) + " to " + String.valueOf(newVersion));

        // One log line per version step; for example, 1 to 3 logs "No action performed." twice.
        for (int version = oldVersion; version < newVersion; ++version) {
            Logger.infoMessage("No action performed.");
        }
    }
}
