package com.garrobex.blackberrylauncher.data;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.events.ItemResizedEvent;
import com.garrobex.blackberrylauncher.items.AllAppsButton;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.LauncherDatabaseHelper;
import com.garrobex.common.database.LauncherModelDatabase;
import com.garrobex.common.database.WorkspaceStore;

import java.util.ArrayList;

/**
 * Loader for the dock: one grid panel sized from the dock row and column resources, with the
 * all-apps button placed on it.
 */
public class DockLayoutProvider extends DataLoader {

  public DockLayoutProvider(DataAgent dataAgent) {
    super(dataAgent);
  }

  public DockLayoutProvider(DataAgent dataAgent, WorkspaceStore store) {
    super(dataAgent, store);
  }


  @Override
  protected PanelCollection createDefaultLayout() {
    PanelCollection container = new PanelCollection.Builder(ContainerType.DOCK).build();

    //Dock currently only support a single panel.
    container.addPanel(new GridPanel.Builder().build());

    return container;
  }


  @Override
  protected void applyDefaultCellCounts(PanelCollection container) {
    LauncherApplication.getAppContext().getResources();
    // The button goes at cell x = column count / 2, y 0; with 5 dock columns that is cell (2, 0).
    AllAppsButton allAppsButton = new AllAppsButton.AllAppsButtonBuilder()
      .withCellX(getDefaultColumnCount() / 2)
      .withCellY(0)
      .withIcon(IconManager.getInstance().getDefaultIcon()).build();

    GridPanel panel = container.getPanel(0);

    // Any item already in the button's cell is taken off the panel and passed to deleteItems as a
    // one-element list, so the button never shares its cell.
    LauncherItem item = panel.getViewableAt(allAppsButton.getCellX(), allAppsButton.getCellY());
    if (item != null) {
      panel.removeViewable(item);
      ArrayList<ItemBase> toDelete = new ArrayList<>();
      toDelete.add(item);
      LauncherDatabaseHelper.getInstance().deleteItems(toDelete);
    }
    //Dock currently only has a single panel
    panel.addViewable(allAppsButton);

    // The grid size is set after the button is added, from the same resources used for its
    // position.
    panel.setColumns(getDefaultColumnCount());
    panel.setRows(getDefaultRowCount());


  }


  /**
   * Edit mode always posts 1. Otherwise it posts 2 when the store is a LauncherModelDatabase and 0
   * for any other store.
   */
  @Override
  protected void applyLayoutMode(PanelCollection container, boolean isInDockEditMode) {

    //If we are in dockEditMode we want to display the full dock
    if (isInDockEditMode) {
      ItemResizedEvent.post(container, 1);
    } else {
      if (store instanceof LauncherModelDatabase) {
        ItemResizedEvent.post(container, 2);
      } else {
        ItemResizedEvent.post(container, 0);
      }
    }

  }

  /**
   * Gets the container type specific to the subclass of DataLoader
   * being used.
   *
   * @return The container type.
   */
  @Override
  protected ContainerType getContainerType() {
    return ContainerType.DOCK;
  }


  /**
   * @return The value for the number of rows of the container
   */
  @Override
  protected int getDefaultRowCount() {
    return LauncherApplication.getAppContext().getResources().getInteger(R.integer.config_number_of_dock_rows);
  }


  /**
   * @return The value for the number of columns of the container
   */
  @Override
  protected int getDefaultColumnCount() {
    return LauncherApplication.getAppContext().getResources().getInteger(R.integer.config_number_of_dock_columns);
  }
}
