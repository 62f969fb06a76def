/*
 * Turns in-memory launcher items into rows for the favorites table and hands them out as insert
 * operations. As an ItemProcessor it receives items one at a time: buildValues fills the position
 * and appearance columns common to every item, one of the fill methods adds type-specific columns,
 * and addRow stores the row under its table name. After all items have been processed,
 * getDeleteQueries converts every collected row into an InsertOperation. Rows accumulate for the
 * lifetime of the instance, because nothing here clears them.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.ContentValues;
import android.content.Intent;

import com.garrobex.blackberrylauncher.database.DatabaseOperation;
import com.garrobex.blackberrylauncher.database.InsertOperation;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds content values for each supported type, which can than be used to persist the in memory data into the DB.
 */
public class FavoritesRowBuilder implements DeleteQuerySource, ItemProcessor
{
    /**
     * Rows grouped by table name, with each list in the order its items were processed.
     */
    HashMap<String, ArrayList<ContentValues>> rowsByTable;

    public FavoritesRowBuilder()
    {
        rowsByTable = new HashMap<String, ArrayList<ContentValues>>();
    }

    /**
     * Scans the widgets popup panel for a type-5 item with this appWidgetId and returns null when
     * none matches.
     */
    private WidgetItem findWidgetById(long widgetId)
    {
        GridPanel widgets = LayoutManager.getInstance().getWidgetsPopupPanel();

        for (LauncherItem w: widgets)
        {
            if (w.getItemType() == 5)
            {
                WidgetItem item = (WidgetItem)w;
                if (item.getAppWidgetId() == widgetId)
                    return item;
            }
        }

        return null;
    }

    private void addRow(String tableName, ContentValues values)
    {
        // The list for a table is created on first use; putting it back into the map on later
        // calls is harmless.
        ArrayList<ContentValues> rows = rowsByTable.get(tableName);
        if (rows == null)
        {
            rows = new ArrayList<ContentValues>();
        }
        rows.add(values);
        rowsByTable.put(tableName, rows);
    }

    protected ContentValues fillFolderValues(ContentValues values, FolderItem folder)
    {
        // Folders add only their id and a stored itemType of 2.
        values.put("_id", folder.getId());
        values.put("itemType", 2);

        return values;
    }

    protected ContentValues fillShortcutValues(ContentValues values, Shortcut shortcut)
    {
        values.put("_id", shortcut.getId());

        final Intent intent = shortcut.getIntent();
        // popupWidgetId is written as appWidgetId. When it is nonzero, provider and spans come from
        // the matching popup widget, replacing the spans set by buildValues.
        long widgetId = shortcut.getPopupWidgetId();

        // Without an intent, no intent column is written.
        if (intent != null)
        {
            // toUri(0) serializes the whole intent, including its component and extras, into a
            // single string column.
            values.put("intent", intent.toUri(0).toString());
        }

        values.put("appWidgetId", widgetId);

        if (widgetId != 0)
        {
            WidgetItem item = findWidgetById(widgetId);
            if (item != null)
            {
                values.put("appWidgetProvider", item.getComponentName().flattenToString());
                values.put("spanY", item.getSpanY());
                values.put("spanX", item.getSpanX());
            }
        }

        values.put("itemType", 0);
        values.put("profileId", shortcut.getUserSerial());

        // Flags are stored as 0 or 1; badgeDisabled is the inverse of isVisible, so a visible
        // shortcut writes 0.
        values.put("badgeDisabled", shortcut.isVisible() ? 0 : 1);

        values.put("restored", shortcut.getPriority());

        values.put("isOnSDCard", shortcut.isDimmed() ? 1 : 0);
        values.put("shortcutOath", shortcut.getLabel());
        values.put("isPromised", shortcut.isLocked() ? 1 : 0);

        return values;
    }

    protected ContentValues fillWidgetValues(ContentValues values, WidgetItem widget)
    {
        // Widgets store itemType 4, their provider as a flattened component string, and their
        // initial cellY in the restored column.
        values.put("_id", widget.getId());
        values.put("appWidgetId", widget.getAppWidgetId());
        values.put("appWidgetProvider", widget.getComponentName().flattenToString());
        values.put("itemType", 4);

        values.put("profileId", widget.getProfileId());
        values.put("restored", widget.getInitialCellY());
        values.put("isPromised", widget.isReserved() ? 1 : 0);

        return values;
    }

    /**
     * Fills the columns shared by every item type. If the folder, panel or collection is missing,
     * it logs an error and returns the values gathered so far, and the caller still completes and
     * stores that partial row.
     */
    protected ContentValues buildValues(LauncherItem item)
    {
        ContentValues values = new ContentValues();
        values.put("_id", item.getId());

        // Items inside a folder take the folder's id as container and the page index of their
        // nearest type-1 ancestor as screen.
        if (item.isInFolder())
        {
            ItemBase folderItem = item.getFolder();
            if (folderItem == null)
            {
                Logger.errorMessage("Unable to find folder item. Viewable was defined to be in a folder... corrupted db?");
                return values;
            }

            GridPanel panel = (GridPanel)item.findAncestorOfType(1);
            values.put("container", folderItem.getId());
            values.put("screen", panel.getPageIndex());
        }

        // The panel is looked up again for every item, inside a folder or not, so that its
        // collection can be reached.
        GridPanel panel = (GridPanel)item.findAncestorOfType(1);
        if (panel == null)
        {
            Logger.errorMessage("Unable to find a ancestor panel for viewable." + item);
            return values;
        }

        PanelCollection collection = (PanelCollection)panel.findAncestorOfType(2);
        if (collection == null )
        {
            Logger.errorMessage("Unable to find a ancestor panel collection for panel." + panel);
            return values;
        }

        // Desktop and dock collections overwrite container with -100 or -101 and set screen to the
        // page index; any other screen type keeps whatever the folder branch set, or leaves
        // container unset.
        if (collection.getScreenType() == ContainerType.DESKTOP)
        {
            values.put("screen", panel.getPageIndex());
            values.put("container", -100L);
        }
        else if (collection.getScreenType() == ContainerType.DOCK)
        {
            values.put("screen", panel.getPageIndex());
            values.put("container", -101L);
        }

        if (item.getTitle() != null)
            values.put("title", item.getTitle());

        // An icon blob is written only when the item has an override and a default icon; the
        // default icon, not the override, is encoded as PNG, with iconType 1.
        if (item.hasIconOverride() && item.getDefaultIcon() != null)
        {
            values.put("icon", IconUtils.drawableToPngBytes(item.getDefaultIcon()));
            values.put("iconType", 1);
        }
        // Every item that gets this far has its cell coordinates and spans written.
        values.put("cellY", item.getCellY());
        values.put("cellX", item.getCellX());
        values.put("spanY", item.getSpanY());
        values.put("spanX", item.getSpanX());

        return values;
    }

    @Override
    public boolean canRepeat()
    {
        return false;
    }

    @Override
    public boolean process(ItemBase item)
    {
        // Items of types 0, 4 and 5 (cast to shortcut, folder and widget) are stored with itemType
        // 0, 2 and 4 through the fill methods; every other type is skipped, and the result is
        // false in every case.
        switch (item.getItemType())
        {
            case 0:
                addRow("favorites", fillShortcutValues(buildValues((LauncherItem)item), (Shortcut)item));
                break;
            case 4:
                addRow("favorites", fillFolderValues(buildValues((LauncherItem)item), (FolderItem)item));
                break;
            case 5:
                addRow("favorites", fillWidgetValues(buildValues((LauncherItem)item), (WidgetItem)item));
                break;
            default:
                return false;
        }

        return false;
    }

    @Override
    public List<DatabaseOperation> getDeleteQueries()
    {
        // Builds one InsertOperation per stored row, one table after another; HashMap order
        // decides the table order, while rows within a table keep their processing order.
        List<DatabaseOperation> operations = new ArrayList<DatabaseOperation>();

        Iterator it = rowsByTable.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            String table = (String)pairs.getKey();
            ArrayList<ContentValues> rows = (ArrayList<ContentValues>) pairs.getValue();

            for (ContentValues row: rows)
            {
                InsertOperation operation = new InsertOperation(table, row);
                operations.add(operation);
            }
        }

        return operations;
    }
}
