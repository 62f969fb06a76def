/*
 * Callback for a ContainerType item being added and for a general refresh.
 */
package com.garrobex.blackberrylauncher.model;

public interface ItemListener {

    void onItemAdded(ContainerType item);

    void onRefresh();
}
