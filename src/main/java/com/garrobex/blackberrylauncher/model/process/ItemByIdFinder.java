/*
 * Keeps the item whose id equals targetId; once it has been found, canRepeat returns true.
 */
package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.items.ItemBase;

public class ItemByIdFinder<T extends ItemBase> implements ItemProcessor
{
    private T item = null;
    private long targetId = -1;

    public ItemByIdFinder(long targetId)
    {
        this.targetId = targetId;
    }

    @Override
    public boolean canRepeat()
    {
        return this.item != null;
    }

    @Override
    public boolean process(ItemBase item)
    {
        if (item.getId() == this.targetId)
        {
            // The cast is unchecked, so a type mismatch only shows up where the result of getItem
            // is used.
            this.item = (T)item;
            return true;
        }

        return false;
    }

    public T getItem()
    {
        return this.item;
    }
}
