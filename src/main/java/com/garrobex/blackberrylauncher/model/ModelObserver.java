/*
 * Callback for a change to the whole model or to one ContainerType item.
 */
package com.garrobex.blackberrylauncher.model;

public interface ModelObserver {

    void onModelChanged();

    void onItemChanged(ContainerType item);
}
