package com.garrobex.common.database;

import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.model.process.ItemProcessor;
import com.garrobex.blackberrylauncher.model.ContainerType;

import java.util.List;

/**
 * Interface for stores avoiding a forced inheritance model.
 */
public interface WorkspaceStore {
    /**
     * Loads an item.
     * @param containerType the container at the root to load.
     * @return the loaded container
     */
  PanelCollection loadItem(ContainerType containerType);
  /**
   * Add a listener for events.
   * @param processor a processor instance to broadcast to.
   */
  void addListener(ItemProcessor processor);

  /**
   * Deletes items from the store.
   * @param items the list of items to delete.
   */
  void deleteItems(List<ItemBase> items);

  /**
   * Saves items to the store.
   *
   * @param items list of items to save.
   */
  void saveItems(List<ItemBase> items);
}
