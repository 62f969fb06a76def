/*
 * Sorts the items it is handed into three lists relative to a root item: shortcuts (type 0) under
 * the root, folders (type 4) other than the root itself, and every widget (type 5). process
 * ignores other types and returns false in every case. The getters return the lists themselves.
 */
package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;

import java.util.ArrayList;
import java.util.List;

public class ItemCollector implements ItemProcessor
{
    /**
     * Holds folder items; this is the list getShortcuts returns.
     */
    private ArrayList<FolderItem> shortcuts;
    private ArrayList<Shortcut> apps;
    private ArrayList<WidgetItem> widgets;
    ItemBase root = null;

    public ItemCollector(ItemBase root)
    {
        this.root = root;
        shortcuts = new ArrayList<FolderItem>();
        apps = new ArrayList<Shortcut>();
        widgets = new ArrayList<WidgetItem>();
    }

    @Override
    public boolean canRepeat()
    {
        return false;
    }

    @Override
    public boolean process(ItemBase item)
    {
        switch (item.getItemType())
        {
            case 0:
                if (isUnderRoot(item))
                {
                    apps.add((Shortcut) item);
                }
                break;
            case 4:
                // Folders are not checked against the root's subtree; only the root itself is left
                // out.
                if (item != root)
                {
                    shortcuts.add((FolderItem) item);
                }
                break;
            case 5:
                // Widgets are collected wherever they sit, with no root check.
                widgets.add((WidgetItem) item);
                break;
        }
        return false;
    }

    public List<FolderItem> getShortcuts()
    {
        return shortcuts;
    }

    /**
     * Determines if the item's parent is the root or if it is two layers below the root, if the root is a folder.
     *
     * @param item The item to look at for parents.
     * @return true if the above conditions are met.
     */
    public boolean isUnderRoot(ItemBase item)
    {
        // Besides a direct child, when the root is of type 4 an item also counts if its parent's
        // parent's parent is the root, as in root, then A, then B, then the item.
        ItemBase parent = item.getParent();
        if (parent == root)
        {
            return true;
        }
        if (root.getItemType() == 4 && parent != null)
        {
            ItemBase parents = parent.getParent();
            if (parents != null)
            {
                if (parents.getParent() == root)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public List<Shortcut> getApps()
    {
        return apps;
    }

    public List<WidgetItem> getWidgets()
    {
        return widgets;
    }
}
