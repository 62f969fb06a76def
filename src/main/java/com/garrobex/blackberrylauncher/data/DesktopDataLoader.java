/*
 * Supplies the desktop-specific hooks of a DataLoader: a one-page default layout, row and column
 * counts taken from the icon layout in LauncherPreferences, and the layout mode posted with
 * ItemMovedEvent.
 */
package com.garrobex.blackberrylauncher.data;

import com.garrobex.blackberrylauncher.events.ItemMovedEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.LauncherModelDatabase;
import com.garrobex.common.database.WorkspaceStore;

public class DesktopDataLoader extends DataLoader {
    private final LauncherPreferences settings;

    public DesktopDataLoader(DataAgent dataAgent) {
        super(dataAgent);
        settings = LauncherPreferences.getInstance(LauncherApplication.getAppContext());
    }

    /**
     * Lets the loader work against another WorkspaceStore, as DataAgent does with
     * LauncherModelDatabase; with that store, applyLayoutMode posts mode 2 unless defaults were
     * loaded.
     */
    public DesktopDataLoader(DataAgent dataAgent, WorkspaceStore store) {
        super(dataAgent, store);
        settings = LauncherPreferences.getInstance(LauncherApplication.getAppContext());
    }

    @Override
    protected PanelCollection createDefaultLayout() {
        PanelCollection desktop = new PanelCollection.Builder(ContainerType.DESKTOP).build();
        // The default desktop has exactly one page, at index 0, which applyDefaultCellCounts
        // relies on.
        int desktopPages = 1;
        for (int i = 0; i < desktopPages; i++) {
            GridPanel newPanel = new GridPanel.Builder().setPageIndex(i).build();
            desktop.addPanel(newPanel);
        }
        return desktop;
    }

    @Override
    protected void applyDefaultCellCounts(PanelCollection collection) {
        // Only page 0 is sized; any other pages keep whatever counts they already had.
        GridPanel desktop = collection.getPanel(0);
        desktop.setColumns(getDefaultColumnCount());
        desktop.setRows(getDefaultRowCount());
    }

    @Override
    protected void applyLayoutMode(PanelCollection pc, boolean defaultsLoaded) {
        // A loaded default layout takes precedence over the store type, so a LauncherModelDatabase
        // store with defaults loaded still posts 1.
        if (defaultsLoaded) {
            ItemMovedEvent.post(pc, 1);
        } else if (store instanceof LauncherModelDatabase) {
            ItemMovedEvent.post(pc, 2);
        } else {
            ItemMovedEvent.post(pc, 0);
        }
    }

    @Override
    protected ContainerType getContainerType() {
        return ContainerType.DESKTOP;
    }

    @Override
    protected int getDefaultRowCount() {
        return settings.getIconLayout().getRows();
    }

    @Override
    protected int getDefaultColumnCount() {
        return settings.getIconLayout().getColumns();
    }

}
