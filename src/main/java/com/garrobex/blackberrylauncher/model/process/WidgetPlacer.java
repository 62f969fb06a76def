/*
 * Places one widget into a panel collection at the first area large enough for its span. For each
 * panel it builds an occupancy grid from getViewableAt, asks findFreeSpot for a free area, and
 * takes the first panel that has one; if none does, a new panel is appended. process skips
 * non-collections and collections inside folders, returns true for every item, and canRepeat
 * reports whether the widget has been placed.
 */
package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;

/**
 * Places a WidgetItem to an empty spot, or to a new panel depending on space availability.
 */
public class WidgetPlacer extends BaseItemProcessor
{

    private WidgetItem widget;
    private boolean placed;

    public WidgetPlacer(ItemModelEditor model, WidgetItem wg)
    {
        super(model);
        this.widget = wg;
    }

    @Override
    public boolean canRepeat()
    {
        return placed;
    }

    @Override
    public boolean process(ItemBase item)
    {
        if (item.getItemType() != 2)
            return true;
        else if (item.isInFolder() == true)
            return true;
        int k = 0;
        GridPanel panel = null;
        PanelCollection collection = (PanelCollection) item;
        GridPanel myPanel = collection.getPanel(0);
        for (int i = 0; myPanel != null; i++, myPanel = collection.getPanel(i))
        {
            // Occupancy indexed by [column][row]
            boolean viewables[][] = new boolean[myPanel.getColumns()][myPanel.getRows()];
            // Marks every cell where getViewableAt finds an item.
            for (int j = 0; j < myPanel.getRows() * myPanel.getColumns(); j++)
            {
                k = myPanel.getRows() - 1 - (j / myPanel.getColumns());
                int l = j % myPanel.getColumns();
                LauncherItem viewable = myPanel.getViewableAt(l, k);
                if (viewable != null)
                {
                    viewables[l][k] = true;
                }
            }
            int cells[] = new int[2];
            if (findFreeSpot(cells, viewables, widget.getSpanX(), widget.getSpanY(), myPanel.getRows(), myPanel.getColumns()))
            {
                widget.setCellX(cells[0]);
                widget.setCellY(cells[1]);
                panel = myPanel;
                break;
            }
        }
        // Without a fitting panel, the widget goes to a new last page at column 0, with its top
        // row chosen so it ends on the bottom row: with 4 rows and spanY 2, cellY is 2.
        if (panel == null)
        {
            panel = new GridPanel.Builder().setPageIndex(collection.getChildCount()).build();
            widget.setCellX(0);
            widget.setCellY(panel.getRows() - widget.getSpanY());
            model.placeItem(panel, collection);

        }
        model.placeItem(widget, panel);
        placed = true;
        return true;
    }

    /**
     * Searches from the bottom row upwards for a free area of the given span and stores its
     * column and top row in regs.
     */
    public boolean findFreeSpot(int regs[], boolean viewables[][], int spanX, int spanY, int rows, int columns)
    {
        // row is the candidate's bottom row, and stopping at spanY-1 keeps the top row at zero or
        // above. If spanY exceeds rows or spanX exceeds columns, no candidate is tried and the
        // method returns false.
        for (int row = rows - 1; row >= spanY - 1; row--)
        {
            for (int column = 0; column + spanX <= columns; column++)
            {
                // Every cell of the spanX by spanY block is checked; on an empty 4x4 grid with a
                // 2x2 span, the first candidate (row 3, column 0) is free and yields column 0, top
                // row 2.
                boolean free = !viewables[column][row];
                for (int x = column; x < column + spanX; x++)
                {
                    for (int y = row; y >= (row - spanY) + 1; y--)
                    {
                        free = free && !viewables[x][y];
                        if (!free)
                            break;
                    }
                    if (!free)
                        break;
                }

                if (free)
                {
                    regs[0] = column;
                    regs[1] = (row - spanY) + 1;
                    return true;
                }
            }

        }

        return false;
    }
}
