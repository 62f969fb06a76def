/*
 * Turns each item passed to process into the database delete operations needed to remove it, and
 * collects them in one list that getDeleteQueries hands out. Shortcuts, widgets and folders each
 * queue two deletes keyed on viewable_id: one against the shared viewables table and one against
 * their own table. Panels and collections queue a single delete on their own id column. Other item
 * types add nothing, and process returns false in every case.
 */
package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.database.DatabaseOperation;
import com.garrobex.blackberrylauncher.database.DeleteOperation;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Goes through the tree an generates the delete queries for removing a viewable.
 */
public class DeleteQueryCollector implements DeleteQuerySource, ItemProcessor {

    /**
     * Operations are kept in the order items were processed, and for each viewable its viewables
     * row is queued before its type-specific row.
     */
    private List<DatabaseOperation> deleteQueries = new ArrayList<>();


    private void addFolderDeletes(FolderItem folderItem) {

        deleteQueries.add(new DeleteOperation("viewables",
                "viewable_id", folderItem.getId()));
        deleteQueries.add(new DeleteOperation("folders",
                "viewable_id", folderItem.getId()));

    }

    private void addPanelDelete(GridPanel panelItem) {
        deleteQueries.add(new DeleteOperation("panels",
                "panel_id", panelItem.getId()));
    }

    private void addCollectionDelete(PanelCollection collectionItem) {
        deleteQueries.add(new DeleteOperation("panel_collections",
                "collection_id", collectionItem.getId()));
    }

    private void addShortcutDelete(Shortcut shortcutItem) {
        deleteQueries.add(new DeleteOperation("viewables",
                "viewable_id", shortcutItem.getId()));
        deleteQueries.add(new DeleteOperation("shortcuts",
                "viewable_id", shortcutItem.getId()));
    }

    private void addWidgetDelete(WidgetItem widget) {
        deleteQueries.add(new DeleteOperation("viewables",
                "viewable_id", widget.getId()));
        deleteQueries.add(new DeleteOperation("widgets",
                "viewable_id", widget.getId()));
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    @Override
    public boolean process(ItemBase item) {
        // Each case casts by the numeric type code, so an item whose code does not match its class
        // throws ClassCastException.
        switch (item.getItemType()) {

            case 0: { /* Shortcut */
                addShortcutDelete((Shortcut) item);
            }
            break;

            case 5: { /* Widget */
                addWidgetDelete((WidgetItem) item);
            }
            break;

            case 4: { /* Folder */
                addFolderDeletes((FolderItem) item);
            }
            break;

            case 1: { /* Panel */
                addPanelDelete((GridPanel) item);
            }
            break;

            case 2: { /* Collection */
                addCollectionDelete((PanelCollection) item);
            }
            break;

            // Any other type code queues nothing and returns false, the same as the handled cases.
            default:
                return false;
        }

        return false;
    }


    @Override
    public List<DatabaseOperation> getDeleteQueries() {
        // Returns the collector's own list rather than a copy, so items processed after this call
        // still show up in what the caller holds.
        return deleteQueries;
    }
}
