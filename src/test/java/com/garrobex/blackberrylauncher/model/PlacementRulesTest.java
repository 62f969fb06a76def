/*
 * Exercises placement rules of LayoutManager, MoveHandler and ItemModelEditor on small GridPanels
 * built in memory. The tests cover pushing an occupant aside during a drag and undoing it,
 * swapping into a freed cell, a folder grid surviving refreshLayout, and a move to an earlier
 * folder page shifting that page's overflow to the next page. They also check that a reserved
 * widget stays reserved when the component binder runs. tryPlaceItem and MoveHandler take the row
 * before the column, as the inline comments show.
 */
package com.garrobex.blackberrylauncher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.process.ComponentPromiseBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlacementRulesTest {

    /**
     * The title built from the cell keeps titles distinct within a test. The intent names no
     * component. A null panel leaves the item unplaced, as the dragged item is before its drop.
     */
    private static Shortcut shortcut(GridPanel panel, int cellX, int cellY) {
        Shortcut s = new Shortcut.Builder().withTitle("s" + cellX + cellY).withCellX(cellX).withCellY(cellY)
                .setIntent(new Intent(Intent.ACTION_MAIN)).build();
        if (panel != null) {
            panel.addViewable(s);
        }
        return s;
    }

    @Test
    public void dragOverAnIconPushesItAsideAndUndoPutsItBack() {
        GridPanel panel = new GridPanel.Builder().setColumns(4).setRows(4).build();
        LauncherItem dragged = shortcut(null, 3, 3);
        LauncherItem occupant = shortcut(panel, 1, 1);

        // LayoutManager is a shared singleton; rollbackPendingMoves below undoes the moves that
        // tryPlaceItem made.
        LayoutManager layout = LayoutManager.getInstance();
        // Row 1, column 1; the drag comes in moving right (edge 4).
        assertTrue(layout.tryPlaceItem(panel, dragged, 1, 1, 4, true, panel));

        // The occupant has moved to a cell that still fits the 4x4 grid. The attempt does not add
        // the dragged item itself to the panel's viewables, so (1,1) holds none.
        assertFalse(occupant.getCellX() == 1 && occupant.getCellY() == 1);
        assertTrue(panel.canFit(occupant.getCellX(), occupant.getCellY(), 1, 1));
        assertTrue(panel.getViewablesIn(1, 1, 1, 1).isEmpty());

        // Undoing returns the occupant to (1,1).
        layout.rollbackPendingMoves();
        assertEquals(1, occupant.getCellX());
        assertEquals(1, occupant.getCellY());
    }

    @Test
    public void moveHandlerSwapsTheIconInTheWayIntoTheFreedCell() {
        GridPanel panel = new GridPanel.Builder().setColumns(4).setRows(4).build();
        LauncherItem moving = shortcut(panel, 0, 0);
        LauncherItem inTheWay = shortcut(panel, 1, 0);

        // Row 0, column 1: where inTheWay is.
        assertTrue(new MoveHandler(panel, moving, 0, 1).tryPlace(null, new ModelChangeSet()));

        // After the swap, moving holds (1,0), and inTheWay takes (0,0), the cell moving just left.
        assertEquals(1, moving.getCellX());
        assertEquals(0, moving.getCellY());
        assertEquals(0, inTheWay.getCellX());
        assertEquals(0, inTheWay.getCellY());
    }

    @Test
    public void folderKeepsTheGridItsEditorLaysOut() {
        PanelCollection contents = new PanelCollection.Builder(ContainerType.FOLDER).build();
        // The folder page is built with no columns or rows set; rearrangeFolder is left to size
        // it.
        GridPanel panel = new GridPanel.Builder().build();
        contents.addPanel(panel);
        for (int i = 0; i < 5; i++) {
            shortcut(panel, i, 0);
        }
        FolderItem folder = new FolderItem.FolderItemBuilder(contents).build();

        // The columns and the fifth icon's cell are recorded after rearranging, so that
        // refreshLayout can be shown to keep them.
        assertTrue(new ItemModelEditor().rearrangeFolder(folder, false));
        int columns = panel.getColumns();
        LauncherItem last = panel.getViewable(4);
        int lastX = last.getCellX();
        int lastY = last.getCellY();

        folder.refreshLayout();

        assertEquals(columns, panel.getColumns());
        assertEquals(lastX, last.getCellX());
        assertEquals(lastY, last.getCellY());
        // The refreshed grid keeps rows, and the last icon is still found at its recorded cell.
        assertNotEquals(0, panel.getRows());
        assertSame(last, panel.getViewableAt(lastX, lastY));
    }

    @Test
    public void iconMovedToAnEarlierFolderPagePushesThatPagesLastIconToTheFrontOfTheNext() {
        PanelCollection contents = new PanelCollection.Builder(ContainerType.FOLDER).build();
        GridPanel first = new GridPanel.Builder().setPageIndex(0).build();
        GridPanel second = new GridPanel.Builder().setPageIndex(1).build();
        contents.addPanel(first);
        contents.addPanel(second);
        FolderItem folder = new FolderItem.FolderItemBuilder(contents).build();
        // Pages of 2x2: the first is full, the second holds two icons.
        for (GridPanel page : contents) {
            page.setColumns(2);
            page.setRows(2);
        }
        for (int i = 0; i < 4; i++) {
            shortcut(first, i % 2, i / 2);
        }
        LauncherItem lastOfFirst = first.getViewable(3);
        LauncherItem firstOfSecond = shortcut(second, 0, 0);
        LauncherItem moved = shortcut(second, 1, 0);

        // Moves `moved` from the second page to index 0 of the first. The first page then holds
        // five icons for four cells, so its last icon goes to the front of the second page, ahead
        // of firstOfSecond. The second page keeps two icons because `moved` left it.
        assertTrue(new ItemModelEditor().addItem(moved, folder, second, first, 0));

        assertSame(moved, first.getViewable(0));
        assertEquals(2, second.getChildCount());
        assertSame(lastOfFirst, second.getViewable(0));
        assertSame(firstOfSecond, second.getViewable(1));
    }

    @Test
    public void promisedWidgetStaysReservedWhenItsAppArrivesButMayNotBeBound() {
        Context context = RuntimeEnvironment.getApplication();
        // The current user's serial is given both to the widget's profile and to the binder, so
        // they refer to the same user.
        long serial = ((UserManager) context.getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(Process.myUserHandle());
        PanelCollection desktop = new PanelCollection.Builder(ContainerType.DESKTOP).build();
        GridPanel panel = new GridPanel.Builder().setColumns(4).setRows(4).build();
        desktop.addPanel(panel);
        // A widget with app widget id 7 for a provider of the weather package, placed already
        // reserved.
        WidgetItem promised = new WidgetItem.WidgetItemBuilder(7, new ComponentName("com.example.weather", "com.example.weather.Widget"))
                .withReserved(true).withProfileId(serial).build();
        panel.addViewable(promised);

        // The app arrives and ItemModelBuilder runs the binder over the desktop. Robolectric's
        // AppWidgetManager refuses the bind, as Android does for a launcher not allowed to bind.
        desktop.visitItems(new ComponentPromiseBinder(new ItemModelEditor(),
                new ComponentName("com.example.weather", "com.example.weather.Main"), new AppCache.AppCacheEntry(), serial));

        // After the refused bind, the widget is still reserved and still has its app widget id of
        // 7.
        assertTrue("the widget is no longer reserved", promised.isReserved());
        assertEquals(7, promised.getAppWidgetId());
    }
}
