/*
 * Inserts one shortcut into a panel collection, either at a requested screen and cell or in the
 * first free cell. process handles only type-2 items (panel collections) that are not inside a
 * folder. When the LoadState placement is targeted and names a screen, it hands the collection to
 * placeAtTarget; otherwise it scans the panels bottom-up for an empty cell and appends a new panel
 * if every panel is full. Each successful path sets the shortcut's icon override from
 * IconManager's cache and records placed, which canRepeat reports. Only the targeted path calls
 * model.commit itself.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.graphics.drawable.Drawable;

import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.data.LoadState;
import com.garrobex.blackberrylauncher.items.AllAppsButton;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;

/**
 * Places a shortcut to an empty spot or optionally to a specified location with
 * optional folder creation.
 */
public class ShortcutPlacer extends BaseItemProcessor
{
    private Shortcut shortcut;
    private LoadState placement;
    /**
     * Set by either placement path and never cleared.
     */
    private boolean placed;

    public ShortcutPlacer(ItemModelEditor model, Shortcut shortcut, LoadState placement)
    {
        super(model);
        this.shortcut = shortcut;
        this.placement = placement;
    }

    /**
     * Requires a targeted placement with a screen, non-negative cell coordinates, and a type-2
     * collection outside a folder; otherwise it returns without changing anything.
     */
    private void placeAtTarget(ItemBase item)
    {
        if (placement == null || !placement.targeted || placement.screen == null)
            return;
        else if (placement.cellY == null || placement.cellY.intValue() < 0 || placement.cellX == null || placement.cellX.intValue() < 0)
            return;
        else if (item.getItemType() != 2)
            return;
        else if (item.isInFolder() == true)
            return;

        GridPanel targetPanel = null;
        LauncherItem targetViewable = null;
        PanelCollection collection = (PanelCollection) item;

        // A desktop target needs a screen index of zero or more.
        if (collection.getScreenType() == ContainerType.DESKTOP && placement.screen.intValue() >= 0 )
        {
            // Add shortcut to a specific panel
            if ( placement.screen.intValue() < collection.getChildCount() )
            {
                targetPanel = collection.getPanel( placement.screen.intValue() );
            }
            else
            {
                // If the target is on a new panel create the panel and adding shortcut there
                targetPanel = new GridPanel.Builder().setPageIndex( collection.getChildCount() ).build();
                model.placeItem(targetPanel, collection);
            }

            // Coordinates beyond the panel's rows or columns end the placement.
            if ( placement.cellY.intValue() < targetPanel.getRows() && placement.cellX.intValue() < targetPanel.getColumns() )
            {
                targetViewable = targetPanel.getViewableAt( placement.cellX.intValue(), placement.cellY.intValue());
            }
            else
            {
                // The target is out of the scope of the panel
                return;
            }
        }
        else if (collection.getScreenType() == ContainerType.DOCK && placement.screen.intValue() == Integer.MIN_VALUE)
        {
            // The dock is recognised by the screen value Integer.MIN_VALUE and always uses its
            // first panel; an empty dock ends the placement.
            if ( collection.getChildCount() == 0 )
                return;
            targetPanel = collection.getPanel(0);

            if ( placement.cellY.intValue() < targetPanel.getRows() && placement.cellX.intValue() < targetPanel.getColumns() )
            {
                // The occupant is found by scanning children for a matching cell; a child that is
                // not a LauncherItem ends the whole placement.
                for ( int i = 0; i < targetPanel.getChildCount(); ++i )
                {
                    ItemBase itemBase= targetPanel.getChild(i);
                    if (itemBase instanceof LauncherItem == false)
                    {
                        return;
                    }
                    if (((LauncherItem)itemBase).getCellY() == placement.cellY.intValue() && ((LauncherItem)itemBase).getCellX() == placement.cellX.intValue())
                    {
                        targetViewable = (LauncherItem) itemBase;
                        break;
                    }
                }

                // The all-apps button is never replaced or turned into a folder.
                if ( targetViewable instanceof AllAppsButton )
                    return;
            }
            else
            {
                // The target is out of the scope of the dock
                return;
            }
        }

        // Any other combination, such as a desktop with a negative screen or a dock with another
        // screen value, leaves targetPanel null and places nothing.
        if (targetPanel != null)
        {
            // Three outcomes follow: an empty cell takes the shortcut, a folder absorbs it, or an
            // existing shortcut is merged with it into a new folder; both folder cases need
            // createFolder. Any other occupied cell, such as a widget, leaves placed false.
            if (targetViewable == null)
            {
                // Add a shortcut to an empty location
                shortcut.setCellY( placement.cellY.intValue() );
                shortcut.setCellX( placement.cellX.intValue() );
                Drawable drawable = IconManager.getInstance().getCachedIcon(shortcut.getId(), shortcut.getDefaultIcon());
                shortcut.setIconOverride(drawable);
                model.placeItem( shortcut, targetPanel );
                placed = true;
            }
            else if (placement.createFolder && targetViewable instanceof FolderItem)
            {
                // Add the shortcut to the existing folder
                FolderItem folderItem = (FolderItem) targetViewable;

                // A requested folder title replaces the existing folder's title.
                if (placement.folderTitle != null)
                    folderItem.setTitle(placement.folderTitle);

                Drawable drawable = IconManager.getInstance().getCachedIcon(shortcut.getId(), shortcut.getDefaultIcon());
                shortcut.setIconOverride(drawable);
                model.placeItem( (ItemBase) shortcut, (ItemBase) folderItem );
                // rearrangeFolder runs before updateItem on the folder, in the same order as the
                // new-folder branch below.
                model.rearrangeFolder( folderItem, true );
                model.updateItem( (ItemBase) folderItem );
                placed = true;
            }
            else if (placement.createFolder && targetViewable instanceof Shortcut)
            {
                // Replace the target shortcut with a new folder holding both shortcuts
                model.dropItem(targetViewable, targetPanel);
                FolderItem folderItem = new FolderItem.FolderItemBuilder(null).build();

                if (placement.folderTitle != null)
                    folderItem.setTitle(placement.folderTitle);

                folderItem.setCellY(placement.cellY.intValue());
                folderItem.setCellX(placement.cellX.intValue());
                model.placeItem(folderItem, targetPanel);

                // The old shortcut is placed in the new folder at cell 0,0, and both members are
                // added before rearrangeFolder and updateItem run.
                targetViewable.setCellY(0);
                targetViewable.setCellX(0);
                model.placeItem((ItemBase) targetViewable, (ItemBase) folderItem);

                Drawable drawable = IconManager.getInstance().getCachedIcon(shortcut.getId(), shortcut.getDefaultIcon());
                shortcut.setIconOverride(drawable);
                model.placeItem((ItemBase) shortcut, (ItemBase) folderItem);
                model.rearrangeFolder(folderItem, true);
                model.updateItem((ItemBase) folderItem);
                placed = true;
            }

            // The model is committed only when one of the three branches placed the shortcut.
            if ( placed )
            {
                model.commit();
            }
        }
    }

    @Override
    public boolean canRepeat()
    {
        return placed;
    }

    @Override
    public boolean process(ItemBase item)
    {
        // Non-collections and collections inside folders are skipped, but process still returns
        // true for them.
        if (item.getItemType() != 2)
            return true;
        else if (item.isInFolder() == true)
            return true;

        if ((placement != null) && placement.targeted && placement.screen != null)
        {
            placeAtTarget(item);
        }
        else
        {
            GridPanel targetPanel = null;
            PanelCollection collection = (PanelCollection) item;
            GridPanel panel = collection.getPanel(0);

            // The outer loop stops at the first panel with a free cell, or when getPanel returns
            // null.
            for (int i = 0; panel != null && targetPanel == null; i++, panel = collection.getPanel(i))
            {
                for (int j = 0; j < panel.getRows() * panel.getColumns(); j++)
                {
                    // Rows are scanned bottom-up and columns left to right: with 4 rows and 5
                    // columns, j=0 gives row 3 column 0, j=5 gives row 2 column 0, and j=7 gives
                    // row 2 column 2.
                    int k = panel.getRows() - 1 - (j / panel.getColumns());
                    int l = j % panel.getColumns();
                    LauncherItem viewable = panel.getViewableAt(l, k);
                    if (viewable == null)
                    {
                        shortcut.setCellY(k);
                        shortcut.setCellX(l);
                        targetPanel = panel;
                        break;
                    }
                }
            }
            // When every panel is full, a new panel is appended with a page index equal to the
            // current count, and the shortcut goes to its bottom-left cell.
            if (targetPanel == null)
            {
                targetPanel = new GridPanel.Builder().setPageIndex(collection.getChildCount()).build();
                shortcut.setCellX(0);
                shortcut.setCellY(targetPanel.getRows() - 1);
                model.placeItem(targetPanel, collection);
            }
            // The icon override is looked up in IconManager's cache by shortcut id, with the
            // default icon also passed in.
            Drawable drawable = IconManager.getInstance().getCachedIcon(shortcut.getId(), shortcut.getDefaultIcon());
            shortcut.setIconOverride(drawable);
            model.placeItem(shortcut, targetPanel);
            placed = true;
        }
        // Returns true for every item; this path does not commit.
        return true;
    }
}
