/*
 * Turns launcher model items into database rows. Each item passed to process appends its values to
 * a per-table list in rowsByTable, and getDeleteQueries later wraps every collected row in an
 * InsertOperation. Folders, shortcuts and widgets each add a viewables row plus a row in their own
 * table, while panels and panel collections add one row each. Rows accumulate across calls, and
 * nothing here clears them.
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
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.database.LauncherDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelSerializer implements DeleteQuerySource, ItemProcessor {
    /**
     * Maps each table name to its rows in the order they were added. getRowsByTable hands out this
     * same map.
     */
    HashMap<String, ArrayList<ContentValues>> rowsByTable = new HashMap<String, ArrayList<ContentValues>>();

    /**
     * Creates a table's list on its first row. Putting back an existing list leaves the map
     * unchanged.
     */
    private void addRow(String table, ContentValues row) {
        ArrayList<ContentValues> collection = rowsByTable.get(table);
        if(collection == null) {
            collection = new ArrayList<ContentValues>();
        }
        collection.add(row);
        rowsByTable.put(table, collection);
    }

    protected ContentValues folderValues(FolderItem item) {
        ContentValues values = new ContentValues();
        values.put("viewable_id", item.getId());
        values.put("collection_id", item.getContents().getId());
        return values;
    }

    protected ContentValues panelValues(GridPanel item) {
        ContentValues values = new ContentValues();
        values.put("panel_id", item.getId());
        values.put("sticky", item.isHintEnabled());
        values.put("sticky_hint", item.getHintResource());
        values.put("collection_id", item.getParent().getId());
        values.put("panel_index", item.getPageIndex());
        return values;
    }

    protected ContentValues panelCollectionValues(PanelCollection item) {
        ContentValues values = new ContentValues();
        values.put("collection_id", item.getId());
        values.put("panel_type_id", LauncherDatabaseHelper.getInstance()
                .getPanelTypeId(item.getScreenType()));
        // -1 marks a collection with no home panel.
        values.put("home_panel", item.getHomePanel() != null? item.getHomePanel().getId() : -1);
        return values;
    }

    protected ContentValues shortcutValues(Shortcut item) {
        ContentValues values = new ContentValues();
        values.put("viewable_id", item.getId());
        Intent intent = item.getIntent();
        if(intent != null) {
            // The intent is stored in its URI string form from toUri(0). With no intent, the
            // column is left out of the row.
            values.put("intent", intent.toUri(0).toString());
        }
        values.put("serial_number", item.getUserSerial());
        values.put("app_widget_id", item.getPopupWidgetId());
        // Booleans are stored as 1 or 0. Here visibility is inverted, so a visible shortcut writes
        // 0.
        values.put("badge_disabled", !item.isVisible() ? 1 : 0);
        values.put("is_promised", item.isLocked() ? 1 : 0);
        values.put("restore_widget", item.getPriority());
        values.put("on_sdcard", item.isDimmed() ? 1 : 0);
        values.put("package_oath", item.getLabel());
        return values;
    }

    /**
     * Builds the shared viewables row used by folders, shortcuts and widgets. It needs a parent
     * panel to fill panel_id.
     */
    protected ContentValues viewableValues(LauncherItem item) {
        ContentValues values = new ContentValues();
        values.put("viewable_id", item.getId());
        values.put("panel_id", item.getParent().getId());
        // Label and icon are optional columns. The title is kept only for selectable items, and an
        // icon only when it is overridden and its PNG conversion yields bytes.
        if(item.isSelectable() && item.getTitle() != null) {
            values.put("label", item.getTitle());
        }
        if(item.hasIconOverride() && item.getDefaultIcon() != null) {
            byte[] data = IconUtils.drawableToPngBytes(item.getDefaultIcon());
            if(data != null) {
                values.put("icon", data);
            }
        }
        // Cell position and span are stored as row/column pairs, with Y mapped to row and X to
        // column.
        values.put("row", item.getCellY());
        values.put("column", item.getCellX());
        values.put("row_span", item.getSpanY());
        values.put("column_span", item.getSpanX());
        return values;
    }

    protected ContentValues widgetValues(WidgetItem item) {
        ContentValues values = new ContentValues();
        values.put("viewable_id", item.getId());
        values.put("app_widget_id", item.getAppWidgetId());
        // The component name must be non-null; it is stored flattened to a string.
        values.put("component_name", item.getComponentName().flattenToString());
        values.put("serial_number", item.getProfileId());
        values.put("restore_widget", item.getInitialCellY());
        values.put("is_promised", item.isReserved() ? 1 : 0);
        return values;
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    @Override
    public boolean process(ItemBase item) {
        // Example: processing a panel and its two shortcuts yields 2 viewables rows, 2 shortcuts
        // rows and 1 panels row.
        switch(item.getItemType()) {
            case 4: // folder
                addRow("viewables", viewableValues((LauncherItem) item));
                addRow("folders", folderValues((FolderItem) item));
                break;
            case 1: // grid panel
                addRow("panels", panelValues((GridPanel) item));
                break;
            case 2: // panel collection
                addRow("panel_collections", panelCollectionValues((PanelCollection) item));
                break;
            case 0: // shortcut
                addRow("viewables", viewableValues((LauncherItem) item));
                addRow("shortcuts", shortcutValues((Shortcut) item));
                break;
            case 5: // widget
                addRow("viewables", viewableValues((LauncherItem) item));
                addRow("widgets", widgetValues((WidgetItem) item));
                break;
            // Other item types add no rows. Every path returns false.
            default:
                return false;
        }
        return false;
    }

    @Override
    public List<DatabaseOperation> getDeleteQueries() {
        List<DatabaseOperation> queries = new ArrayList<DatabaseOperation>();
        Set<Map.Entry<String, ArrayList<ContentValues>>> sets = rowsByTable.entrySet();
        for(Map.Entry<String, ArrayList<ContentValues>> entry : sets) {
            String table = entry.getKey();
            for(ContentValues values : entry.getValue()) {
                queries.add(new InsertOperation(table, values));
            }
        }
        return queries;
    }

    public HashMap<String, ArrayList<ContentValues>> getRowsByTable() {
        return rowsByTable;
    }
}
