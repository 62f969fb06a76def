package com.garrobex.blackberrylauncher.model;

public interface ItemListener {

    void onItemAdded(ModelItem item);

    void onRefresh();
}
