package com.garrobex.blackberrylauncher.model;

/**
 * The process's model: holds the ItemModelBuilder, which applies the model events to the layout.
 * The builder registers itself on the event bus when it is made, so it is made once, on demand.
 */
public class LauncherModel {
    private ItemModelBuilder itemModelBuilder;

    /**
     * Makes the item model builder if there is none yet, so model events posted from now on
     * (e.g. while the database is being created) are received.
     */
    public synchronized void ensurePartialModel() {
        if (itemModelBuilder == null) {
            itemModelBuilder = new ItemModelBuilder();
        }
    }

    /**
     * @return the builder, or null before ensurePartialModel.
     */
    public synchronized ItemModelBuilder getItemModelBuilder() {
        return itemModelBuilder;
    }
}
