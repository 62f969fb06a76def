package com.garrobex.blackberrylauncher.model.process;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.res.Configuration;
import android.util.Pair;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Repacks pageIndex, cellX and cellY for the viewables
 */
public class GridPacker extends BaseItemProcessor {
    /**
     * Items that process() gave a new cell on their current panel. layoutAll() re-adds them to
     * that panel so the new cell takes effect.
     */
    ArrayList<LauncherItem> placedItems = new ArrayList<>();
    /**
     * Items with no free cell on their own panel. layoutAll() sends them through placeItem() onto
     * a later page, or discards them.
     */
    ArrayList<LauncherItem> overflowItems = new ArrayList<>();

    public GridPacker(ItemModelEditor model) {
        super(model);
    }


    /**
     * Row comes before column, matching findFreeSlot's Pair, where first is Y and second is X.
     */
    private void setCellPosition(LauncherItem item, int cellY, int cellX) {
        item.setCellY(cellY);
        item.setCellX(cellX);
    }

    /**
     * Caps each span at the panel's size and returns true if either span changed. For example, a
     * 6x3 widget on a 4x4 panel becomes 4x3. Minimum sizes are not considered here.
     */
    private boolean clampSpan(GridPanel panel, WidgetItem widgetItem) {
        boolean hint = false;

        if (widgetItem.getSpanY() > panel.getRows()) {
            widgetItem.setSpanY(panel.getRows());
            hint = true;
        }

        if (widgetItem.getSpanX() > panel.getColumns()) {
            widgetItem.setSpanX(panel.getColumns());
            hint = true;
        }

        return hint;
    }

    /**
     * Moves an item to the first free cell, starting at its own page and cascading to later pages.
     * A new page is appended when none fits. Returns false for null or when no collection is an
     * ancestor; in that case the item is not detached.
     */
    private boolean placeItem(ItemBase item) {
        if (null == item) {
            return false;
        }

        PanelCollection collection = null;
        GridPanel result = null;
        int pageIndex = 0;
        /* Get the page index and the panel collection we need to look in */
        ItemBase itr = item.getParent();
        // Later panels overwrite pageIndex, so the page used is that of the panel nearest the
        // collection.
        while(null != itr) {
            Logger.infoMessage(itr.toString());
            if (itr.getItemType() == 2 /* collection */) {
                collection = (PanelCollection)itr;
                break;
            }
            else if (itr.getItemType() == 1 /* panel */) {
                pageIndex = ((GridPanel) itr).getPageIndex();
            }
            itr = itr.getParent();
        }


        if (null == collection) {
            return false;
        }

        // Detach the item from its current parent
        model.dropItem(item, item.getParent());

        // The search never looks at pages before the item's own page.
        GridPanel currentPanel = collection.getPanel(pageIndex);

        /*
         * Start checking each panel that is currently in the collection
         * to see if there is space for our item and continue checking
         * until we have cascaded onto a page that does not exist yet.
         */
        while (null != currentPanel && null == result) {
            // Cells run along each row from left to right, starting at the bottom row. With 4 rows
            // and 5 columns, cell 0 is (0,3), cell 4 is (4,3) and cell 5 is (0,2).
            for (int cell = 0; cell < (currentPanel.getRows() * currentPanel.getColumns()); cell++) {
                int curY = (currentPanel.getRows() - 1) - (cell / currentPanel.getColumns());
                int curX = cell % currentPanel.getColumns();

                /* Check if there is an empty space */
                if (null == currentPanel.getViewableAt(curX, curY)) {
                    switch (item.getItemType()) {
                        case 0: { /* Shortcut */
                            setCellPosition((LauncherItem) item, curY, curX);
                            result = currentPanel;
                        }
                        break;

                        case 5: { /* Widget */
                            /*
                             * We expect fitWidget to have already adjusted our size
                             * to fit on the screen. If the space is too small for us
                             * then continue looking for space.
                             */
                            WidgetItem widgetItem = (WidgetItem) item;
                            // A widget needs its whole span unoccupied and inside the panel.
                            // Otherwise the scan moves to the next empty cell.
                            if (!currentPanel.isRegionOccupied(curX, curY, widgetItem.getSpanX(), widgetItem.getSpanY()) &&
                                    (widgetItem.getSpanY() + curY) <= currentPanel.getRows()
                                    && (widgetItem.getSpanX() + curX) <= currentPanel.getColumns()) {
                                setCellPosition((LauncherItem) item, curY, curX);
                                result = currentPanel;
                            }
                        }
                        break;

                        case 4: { /* Folder */
                            setCellPosition((LauncherItem) item, curY, curX);
                            result = currentPanel;
                        }
                        break;

                    }

                    // Leaving the cell loop with a result also ends the page loop, even though
                    // pageIndex still advances once.
                    if (null != result) {
                        break;
                    }
                }
            }

            pageIndex++;
            currentPanel = collection.getPanel(pageIndex);
        }


        // Create a new panel if neccessary
        if (null == result) {
            // The new page takes index childCount, so it is appended after the last page.
            result = new GridPanel.Builder().setPageIndex(collection.getChildCount()).build();

            switch (item.getItemType()) {
                case 0: { /* Shortcut */
                    setCellPosition((LauncherItem) item, result.getRows() - 1, 0);
                }
                break;

                case 5: { /* Widget */
                    WidgetItem widgetItem = (WidgetItem) item;
                    // This puts the widget's bottom edge on the last row. With 4 rows and spanY 2,
                    // cellY is 2.
                    setCellPosition((LauncherItem) item,  result.getRows() - widgetItem.getSpanY(), 0);
                }
                break;

                case 4: { /* Folder */
                    setCellPosition((LauncherItem) item, result.getRows() - 1, 0);
                }
                break;

            }

            model.placeItem(result, collection);
        }

        // The item is only re-parented here. layoutAll() then adds it to this parent.
        item.setParent(result);

        return true;
    }

    /**
     * Resize a widget so that the viewable "fits" in the panel. This function ensures:
     * - The widget is not larger than the screen boundaries, if possible.
     * - The widget is not shrunk below its minimum resize size
     *
     * @param containingPanel - Panel where the viewable will be packed
     * @param widgetItem      - Viewable to check against the panel
     * @return true if the span of the widget was changed.
     */
    private boolean fitWidget(GridPanel containingPanel, WidgetItem widgetItem) {
        // Returns false and changes nothing when either argument is null.
        if (null == containingPanel || null == widgetItem) {
            return false;
        }

        boolean hint = false;


        AppWidgetHostView hostView = widgetItem.getHostView();
        // With no host view there is no provider info. Only reserved widgets get clamped; others
        // are left as they are.
        if (null == hostView) {
            /* This is a *reserved* widget, just adjust the span sizes to be reasonable */
            if (widgetItem.isReserved()) {
                hint = clampSpan(containingPanel, widgetItem);
            }
            return hint;
        }


        AppWidgetProviderInfo provider = hostView.getAppWidgetInfo();
        MainActivity activity = (MainActivity) LauncherApplication.getInstance().getCurrentActivity();
        final Configuration cfg = activity.getResources().getConfiguration();
        final float screenDensity = activity.getResources().getDisplayMetrics().density;
        final int screenHeight = activity.getScreenHeight();
        // Cell sizes are in pixels. For example, 360dp over 4 columns at density 3 gives 270px.
        // screenHeight is used as pixels and not scaled by density, e.g. 1920 over 5 rows gives
        // 384.
        final float cellWidth = ((float) cfg.screenWidthDp / containingPanel.getColumns()) * screenDensity;
        final float cellHeight;
        // Use the screen height override when one is set, otherwise the configuration height.
        if (screenHeight != 0) {
            cellHeight = ((float) screenHeight / containingPanel.getRows());
        } else {
            cellHeight = ((float) cfg.screenHeightDp / containingPanel.getRows()) * screenDensity;
        }

        /* Check that the height fits now */
        if ((widgetItem.getCellY() + widgetItem.getSpanY()) > containingPanel.getRows()) {
            int extra = (widgetItem.getCellY() + widgetItem.getSpanY()) - containingPanel.getRows();
            int newSpanY = widgetItem.getSpanY() - extra;

            /* We will be shrinking the widget, make sure it keeps its minimum resize height */
            if ((newSpanY) * cellHeight >= provider.minResizeHeight) {
                widgetItem.setSpanY(newSpanY);
                hint = true;
            }
        }

        // This hard cap ignores the minimum resize height.
        if (widgetItem.getSpanY() > containingPanel.getRows()) {
            widgetItem.setSpanY(containingPanel.getRows());
            hint = true;
        }

        /* Check that the width fits now */
        if ((widgetItem.getCellX() + widgetItem.getSpanX()) >= containingPanel.getColumns()) {
            int extra = (widgetItem.getCellX() + widgetItem.getSpanX()) - containingPanel.getColumns();
            int newSpanX = widgetItem.getSpanX() - extra;

            /* We will be shrinking the widget, make sure it keeps its minimum resize width */
            if ((newSpanX) * cellWidth >= provider.minResizeWidth) {
                widgetItem.setSpanX(newSpanX);
                hint = true;
            }
        }

        if (widgetItem.getSpanX() > containingPanel.getColumns()) {
            widgetItem.setSpanX(containingPanel.getColumns());
            hint = true;
        }


        /* Handle reverse situation, making it bigger! */
        /* Default sizes arent big enough to host the widget */
        int[] minGridSize = LauncherUtils.getMinResizeWidgetCells(activity, provider, (int) cellWidth, (int) cellHeight);
        /* Widgets that cannot be resized snap to their minimum size */
        boolean fixedSize = provider.resizeMode == AppWidgetProviderInfo.RESIZE_NONE;

        if (fixedSize) {
            minGridSize = LauncherUtils.getMinWidgetCells(activity, provider, (int) cellWidth, (int) cellHeight);
        }

        minGridSize[0] = Math.min(minGridSize[0], containingPanel.getColumns());
        minGridSize[1] = Math.min(minGridSize[1], containingPanel.getRows());

        // Growing can push the widget past the right or bottom edge again. process() then
        // relocates it.
        if (widgetItem.getSpanX() < minGridSize[0]) {
            hint = true;
            widgetItem.setSpanX(minGridSize[0]);
        }

        if (widgetItem.getSpanY() < minGridSize[1]) {
            hint = true;
            widgetItem.setSpanY(minGridSize[1]);
        }


        // Fixed-size widgets end up exactly at their minimum cell size.
        if (fixedSize) {
            if (widgetItem.getSpanX() > minGridSize[0]) {
                widgetItem.setSpanX(minGridSize[0]);
                hint = true;
            }

            if (widgetItem.getSpanY() > minGridSize[1]) {
                widgetItem.setSpanY(minGridSize[1]);
                hint = true;
            }
        }

        /* Transient state */
        widgetItem.clearLaidOut();

        return hint;
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    /**
     * Only records moves in placedItems and overflowItems; layoutAll() applies them. Always
     * returns false.
     */
    @Override
    public boolean process(ItemBase item) {

        switch (item.getItemType()) {
            case 0: { /* Shortcut */
                Shortcut shortcut = (Shortcut) item;
                // The shortcut's parent is assumed to be a GridPanel.
                GridPanel panel = (GridPanel)shortcut.getParent();

                /* Check is viewables are contained in the grid */
                if (shortcut.getCellY() >= panel.getRows()
                        ||  shortcut.getCellX() >= panel.getColumns()) {
                    Pair<Integer, Integer> freeCell;
                    freeCell = panel.findFreeSlot((LauncherItem)item, (LauncherItem)item, panel.getRows() + 1, panel.getColumns() + 1);
                    if (null != freeCell) {
                        shortcut.setCellY(freeCell.first);
                        shortcut.setCellX(freeCell.second);
                        placedItems.add(shortcut);
                    } else {
                        overflowItems.add(shortcut);
                    }
                }
            }
            break;
            case 5: { /* Widget */
                WidgetItem widgetItem = (WidgetItem)item;
                GridPanel panel = (GridPanel)widgetItem.getParent();

                // Fitting happens first, so the bounds check below uses the adjusted spans.
                fitWidget(panel, widgetItem);

                /* Check is viewables are contained in the grid */
                if ((widgetItem.getCellY() + widgetItem.getSpanY()) > panel.getRows()
                        || (widgetItem.getCellX() + widgetItem.getSpanX() > panel.getColumns())) {
                    Pair<Integer, Integer> freeCell;
                    /* Add one to base default grid size on our maximum allowable size */
                    freeCell = panel.findFreeSlot((LauncherItem)item, (LauncherItem)item, panel.getRows() + 1, panel.getColumns() + 1);
                    if (null != freeCell) {
                        widgetItem.setCellY(freeCell.first);
                        widgetItem.setCellX(freeCell.second);
                        placedItems.add(widgetItem);
                    } else {
                        overflowItems.add(widgetItem);
                    }

                } else {
                    /* Get a fresh list of all the viewables that are in the way */
                    HashSet<LauncherItem> collisions = panel.getViewablesIn(widgetItem.getCellX(), widgetItem.getCellY(),
                            widgetItem.getSpanX(), widgetItem.getSpanY());

                    // The widget is removed from its own collision set. Every other item it
                    // overlaps is relocated, or added to the overflow list if no slot is found.
                    if (null != collisions) {
                        collisions.remove(widgetItem);
                        if (collisions.size() > 0) {
                            Iterator<LauncherItem> itr = collisions.iterator();
                            LauncherItem curItem = null;
                            while (itr.hasNext()) {
                                curItem = itr.next();
                                Pair<Integer, Integer> freeCell;
                                freeCell = panel.findFreeSlot(curItem, curItem, panel.getRows() + 1, panel.getColumns() + 1);
                                if (null != freeCell) {
                                    curItem.setCellY(freeCell.first);
                                    curItem.setCellX(freeCell.second);
                                    placedItems.add(curItem);
                                } else {
                                    overflowItems.add(curItem);
                                }
                            }
                        }
                    }
                }

            }
            break;
            case 4: { /* Folder */
                FolderItem folder = (FolderItem)item;
                GridPanel panel = (GridPanel)folder.getParent();

                /* Check is viewables are contained in the grid */
                if (folder.getCellY() >= panel.getRows()
                        ||  folder.getCellX() >= panel.getColumns()) {
                    Pair<Integer, Integer> freeCell;
                    freeCell = panel.findFreeSlot((LauncherItem)item, (LauncherItem)item, panel.getRows() + 1, panel.getColumns() + 1);
                    if (null != freeCell) {
                        folder.setCellY(freeCell.first);
                        folder.setCellX(freeCell.second);
                        placedItems.add(folder);
                    } else {
                        overflowItems.add(folder);
                    }
                }

                // The layout is refreshed for every folder, whether it was moved or not.
                folder.refreshLayout();
            }
            break;


            case 1: /* Panel */
            case 2: /* Collection */
            case 999:
                /* We only care about viewables. */
                break;

            default: {
                Logger.infoMessage("Unhandled item type." + item.toString());
            }
            break;
        }

        return false;
    }

    /**
     * Run after the traversal. Relocated items are removed and re-added to the same panel, then
     * overflow items are placed. Everything is committed once at the end. The lists are never
     * cleared.
     */
    public void layoutAll() {
        Iterator<LauncherItem> itr = placedItems.iterator();
        LauncherItem curItem = null;

        while(itr.hasNext()) {
            curItem = itr.next();
            GridPanel panel = (GridPanel)curItem.getParent();

            /* "Move" the viewable to a new spot */
            model.dropItem(curItem, panel);
            model.placeItem(curItem, panel);
            panel.notifyListeners();
        }

        itr = overflowItems.iterator();

        while(itr.hasNext()) {
            curItem = itr.next();
            // The old panel is read before placeItem(), which re-parents the item.
            GridPanel panel = (GridPanel)curItem.getParent();

            if (placeItem(curItem)) {
                model.placeItem(curItem, curItem.getParent());
            } else {
                /* Discard the viewable */
                model.dropItem(curItem, panel);
                Logger.debugMessage("Discarded Overflow Viewable");
            }
        }

        model.commit();
    }
}
