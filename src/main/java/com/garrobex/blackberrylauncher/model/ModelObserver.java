package com.garrobex.blackberrylauncher.model;

public interface ModelObserver {

    void onModelChanged();

    void onItemChanged(ModelItem item);
}
