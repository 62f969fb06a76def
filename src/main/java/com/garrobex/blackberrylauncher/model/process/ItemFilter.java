package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.items.ItemBase;

/**
 * An interface definition to which {@link ItemProcessor}s can be defined.
 */
public interface ItemFilter
{
    /**
     * Returns true if the given viewable is accepted else false.
     *
     * @param item the viewable to value by.
     * @return true or false.
     */
    boolean accepts(ItemBase item);

    /**
     * Returns true if the children of the given viewble are accepted else false.
     *
     * @param item the viewable to value by.
     * @return true or false.
     */
    boolean acceptsChildren(ItemBase item);

    /**
     * Returns true if the given container is accepted else false.
     *
     * @param item the container to value by.
     * @return true or false.
     */
    boolean acceptsRoot(ItemBase item);
}
