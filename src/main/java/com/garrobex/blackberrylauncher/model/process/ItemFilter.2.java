package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.items.ItemBase;

/**
 * Chooses items during a model walk: the item, its children, or roots.
 */
public interface ItemFilter {
    public boolean accepts(ItemBase item);
    public boolean acceptsChildren(ItemBase item);
    public boolean acceptsRoot(ItemBase item);
}
