/*
 * Abstract ItemProcessor base that keeps the ItemModelEditor given at construction; subclasses
 * edit the model through the protected model field.
 */
package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.model.ItemModelEditor;

public abstract class BaseItemProcessor implements ItemProcessor {
    protected ItemModelEditor model;
    public BaseItemProcessor(ItemModelEditor model) {
        this.model = model;
    }
    public ItemModelEditor getModel() {
        return model;
    }
}
