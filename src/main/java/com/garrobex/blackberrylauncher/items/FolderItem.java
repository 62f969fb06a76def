/*
 * Folder launcher item whose single child is a PanelCollection of GridPanels holding the folder's
 * items. Each panel's grid is sized from an item count by columnCountFor and rowCountFor. This
 * happens at construction, in refreshLayout and in adjustDimensions, and adjustDimensions also
 * places each item in reading order. onComplete rebuilds the folder icon from the contents once
 * the first item has an icon, and updateLayout runs an ItemCounter over the subtree to set page
 * and the pinned flag.
 */
package com.garrobex.blackberrylauncher.items;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.model.process.ItemCounter;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class FolderItem extends LauncherItem implements Completable {
    /**
     * Non-null after construction, because the builder substitutes an empty collection.
     */
    private PanelCollection contents = null;

    private FolderItem(FolderItemBuilder builder) {
        super(builder);
        setSpanX(1);
        setSpanY(1);

        contents = builder.contents;
        // The parent link lets items inside reach this folder through getFolder and isInFolder.
        contents.setParent(this);
        int itemCount = countItems();
        // Example: 5 items give 3 columns and 2 rows, before rows are capped by maxPanelCount.
        int columns = columnCountFor(itemCount);
        int rows = rowCountFor(itemCount);

        for (GridPanel panel : contents) {
            panel.addListener(this);
            panel.setRows(rows);
            panel.setColumns(columns);
        }
    }

    @Override
    public int getItemType() {
        return 4;
    }

    /**
     * Worked cases: 0 to 4 items give 2 columns, 5 to 9 give 3, and 10 or more give 4.
     */
    public static int columnCountFor(int itemCount) {
        if (itemCount <= 4) {
            return 2;
        } else if (itemCount <= 9) {
            return 3;
        }

        return 4;
    }

    /**
     * 0 to 2 items give 1 row, 3 to 6 give 2, 7 to 12 give 3, and more give 4, capped by
     * maxPanelCount. For example, 20 items with a 3-column icon layout give min(4, 3) = 3.
     */
    public static int rowCountFor(int itemCount) {
        int span = 2;
        if (itemCount <= 2)
            span = 1;
        else if (itemCount <= 6)
            span = 2;
        else if (itemCount <= 12)
            span = 3;
        else span = 4;

        return Math.min(span, FolderItem.maxPanelCount());
    }

    /**
     * Four times maxPanelCount: 16 with no context or with at least four layout columns, 12 with a
     * 3-column layout.
     */
    public static int maxItems() {return 4 * maxPanelCount();}

    private static int maxPanelCount() {
        Context context = LauncherApplication.getContext();
        // Uses 4 when no application context is available; otherwise the icon layout's column
        // count, capped at 4.
        return context != null ? Math.min(4, LauncherPreferences.getInstance(context).getIconLayout().getColumns()) : 4;
    }

    @Override
    public ItemBase getChild(int i) {
        // Only index 0 is valid; visitTree and visitItems reach the panels through it.
        if (i == 0)
            return contents;
        else return null;
    }

    @Override
    public int getChildCount() {
        return contents != null ? 1 : 0;
    }

    @Override
    public void setIcon(Drawable icon) {
        // A non-null icon also sets the icon-default flag, and listeners are notified even when
        // the icon is null.
        super.setIcon(icon);
        if (icon != null)
            setIconDefault(true);
        notifyChanged();
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // A titled folder becomes selectable, matching the builder's withTitle.
        if (title != null)
            setSelectable(true);
        notifyChanged();
    }

    public boolean containsItem(LauncherItem item) {
        for (GridPanel panel : contents) {
            if (panel.contains(item))
                return true;
        }

        return false;
    }

    @Override
    public int getPage() {
        return page;
    }

    private boolean lastResult;

    /**
     * page takes the counter's total and the pinned flag takes its promise result. lastResult
     * changes only when the total changes, so a call with an unchanged total returns the value
     * saved by the last changing call, or false before any.
     */
    public boolean updateLayout(boolean sendNotification) {
        ItemCounter counter = new ItemCounter();
        visitItems(counter);
        boolean changed = counter.getItemsFound();
        int page = counter.getTotal();

        setPinned(counter.getPromiseFound());

        if (page != this.page) {
            lastResult = changed;
            this.page = page;

            // Notifies only when the total changed, and only if asked; onComplete passes false.
            if (sendNotification)
                notifyChanged();
        }

        return lastResult;
    }

    public PanelCollection getContents() {
        return contents;
    }

    public void refreshLayout() {
        // Remove the folder when its first panel no longer fits the item count.
        if (contents != null && contents.getChildCount() > 0) {
            GridPanel panel = contents.getPanel(0);
            if (panel != null) {
                // Counts items across all panels, whereas adjustDimensions sizes from panel 0
                // alone.
                int itemCount = countItems();
                int columns = columnCountFor(itemCount);
                int rows = rowCountFor(itemCount);

                // Compares only panel 0's grid with the sizes derived from the count; when they
                // differ, the folder is sent to the model editor.
                if (columns != panel.getColumns() ||
                        rows != panel.getRows()) {
                    ItemModelEditor model = LayoutManager.getInstance().getEditor();
                    // Commits only when the update was queued, so nothing is recorded otherwise.
                    if (model.updateItem(this))
                        model.commit();
                }
            }
        } // contents != null

        adjustDimensions();
    }

    public boolean holdsSeveralItems() {
        return countItems() >= 2;
    }

    /**
     * Sums child counts over every panel; it relies on contents being non-null, which the
     * constructor ensures.
     */
    public int countItems() {
        int result = 0;
        for (int ix = 0; ix < contents.getChildCount(); ix++) {
            result += contents.getPanel(ix).getChildCount();
        }

        return result;
    }

    /**
     * Scans panels from last to first and returns the final item of the last non-empty panel, or
     * null when all panels are empty.
     */
    public LauncherItem getLastItem() {
        LauncherItem finalItem = null;

        for (int ix = contents.getChildCount() - 1; ix >= 0; ix--) {
            GridPanel panel = contents.getPanel(ix);
            if (panel.getChildCount() > 0) {
                finalItem = panel.getViewable(panel.getChildCount() - 1);
                break;
            }
        }

        return finalItem;
    }

    // Called after loading; builds the folder icon once the first item has an icon.
    @Override
    public void onComplete() {
        // Updated without notification here; setIcon below notifies when it runs.
        updateLayout(false);
        if (contents != null && contents.getChildCount() > 0) {
            GridPanel panel = contents.getPanel(0);
            if (panel != null && panel.getChildCount() > 0) {
                LauncherItem item = panel.getViewable(0);
                // The icon is built from the whole collection, but only after the first item has
                // an icon or a default.
                if (item != null && item.getIconOrDefault() != null)
                    setIcon(IconUtils.createFolderIcon(contents));
            } // panel != null
        } // contents not empty
    }

    /**
     * Sized from panel 0's count only, with columnCountFor and rowCountFor as in the constructor
     * and refreshLayout.
     */
    public void adjustDimensions() {
        if (contents.getChildCount() == 0) {
            Logger.errorMessage("Trying to adjust folder dimensions, " +
                    "but folder has no panels.");
        } else {
            int itemCount = contents.getPanel(0).getChildCount();
            int rowCount = rowCountFor(itemCount);
            int columnCount = columnCountFor(itemCount);
            for (GridPanel panel : getContents()) {
                panel.setColumns(columnCount);
                panel.setRows(rowCount);
                int count = panel.getChildCount();
                for (int ix = 0; ix < count; ix++) {
                    LauncherItem item = panel.getViewable(ix);
                    // Cells fill row by row; with 3 columns, item 4 lands at row 1, column 1.
                    item.setCellY(ix / panel.getColumns());
                    item.setCellX(ix % panel.getColumns());
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("folder [");
        builder.append(" name=");
        String title = super.getTitle();
        builder.append(title == null ? "null" : title);
        builder.append(", x=");
        builder.append(String.valueOf(super.getCellX()));
        builder.append(", y=");
        builder.append(String.valueOf(super.getCellY()));
        builder.append(", spanX=");
        builder.append(String.valueOf(super.getSpanX()));
        builder.append(", spanY=");
        builder.append(String.valueOf(super.getSpanY()));
        builder.append("]");

        return builder.toString();
    }

    public static class FolderItemBuilder extends LauncherItem.LauncherItemBuilder<FolderItemBuilder> {
        private PanelCollection contents;

        /**
         * Any cell placement is left to adjustDimensions, which reassigns every item's cell from
         * its index.
         */
        public FolderItemBuilder(PanelCollection panelCollection) {
            // A null collection gives an empty folder
            contents = panelCollection != null ? panelCollection :
                    new PanelCollection.Builder(ContainerType.FOLDER).build();
        }

        @Override
        public FolderItemBuilder withTitle(String string) {
            super.withTitle(string);
            super.withSelectable(true);
            return this;
        }

        public FolderItem build() {
            return new FolderItem(this);
        }
    }
}
