/*
 * Base class for ItemFilter implementations; it keeps the ItemModelEditor given at construction in
 * a protected field for subclasses.
 */
package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.model.ItemModelEditor;

/**
 * @see ItemFilter
 */
public abstract class AbstractItemFilter implements ItemFilter
{
    protected ItemModelEditor launcher;

    public AbstractItemFilter(ItemModelEditor launcher)
    {
        this.launcher = launcher;
    }
}
