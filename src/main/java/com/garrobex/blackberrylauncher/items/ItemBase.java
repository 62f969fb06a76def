/*
 * Base of the launcher item tree: each item has an id, an optional parent and a boolean property
 * store, and subclasses expose children through getChild and getChildCount. visitTree walks the
 * tree with an ItemFilter, and visitItems runs an ItemProcessor depth-first and stops early via
 * canRepeat. visitAncestors walks the parent chain so properties resolve from the nearest item
 * that sets them. findById and findItemById both search this subtree with ItemByIdFinder.
 */
package com.garrobex.blackberrylauncher.items;

import com.garrobex.blackberrylauncher.model.process.ItemByIdFinder;
import com.garrobex.blackberrylauncher.model.process.ItemFilter;
import com.garrobex.blackberrylauncher.model.process.ItemProcessor;
import com.garrobex.blackberrylauncher.util.IdGenerator;

public abstract class ItemBase {
    private ItemBase parent = null;
    private long id = 0L;
    private PropertyStore properties = new PropertyStore();

    protected ItemBase() {
        // Simple item - create a new id for self
        id = IdGenerator.getInstance().nextId();
    }

    protected ItemBase(ItemBaseBuilder b) {
        // An id of 0 in the builder means none was set, so a fresh id is taken from IdGenerator.
        if (b.id != 0L)
            id = b.id;
        else id = IdGenerator.getInstance().nextId();
        parent = b.parent;
    }

    public abstract int getItemType();

    public ItemBase getChild(int i) {
        return null;
    }

    public int getChildCount() {
        return 0;
    }

    public ItemBase removeChildAt(int i) {
        return null;
    }

    public ItemBase findById(long id) {
        return doFindItemById(id);
    }

    /**
     * Items with children get accepts before their children and acceptsChildren after them;
     * childless items get only acceptsRoot.
     */
    public void visitTree(ItemFilter iter) {
        if (iter == null)
            return;

        if (getChildCount() > 0) {
            iter.accepts(this);
            for (int i = 0; i < getChildCount(); i++) {
                ItemBase childItem = getChild(i);
                if (childItem != null)
                    childItem.visitTree(iter);
            }

            iter.acceptsChildren(this);
        } else {
            iter.acceptsRoot(this);
        }
    }

    /**
     * Post-order: children first, then this item. As soon as canRepeat turns true, every level
     * returns without processing, so a finder stops at its first match.
     */
    public void visitItems(ItemProcessor processor) {
        if (processor == null)
            return;

        // depth-first search
        for (int i = 0; i < this.getChildCount(); i++) {
            ItemBase childItem = getChild(i);
            if (childItem != null) {
                childItem.visitItems(processor);
                if (processor.canRepeat())
                    return;
            }
        }

        if (!processor.canRepeat())
            processor.process(this);
    }

    /**
     * Starts at the parent, so the item itself never matches; returns null when no ancestor has
     * the type.
     */
    public ItemBase findAncestorOfType(int type) {
        ItemBase result = getParent();

        while (result != null) {
            if (result.getItemType() == type)
                break;

            result = result.getParent();
        }

        return result;
    }

    public void setParent(ItemBase item) {
        parent = item;
    }

    public ItemBase getParent() {
        return parent;
    }

    public long getId() {
        return id;
    }

    public void setProperty(String name, Boolean value) {
        if (name != null && value != null)
            properties.putProperty(name, value);
    }

    public LauncherItem findItemById(long id) {
        return doFindItemById(id);
    }

    /**
     * Type 4 is FolderItem's item type, so this and getFolder look for an enclosing folder.
     */
    public boolean isInFolder() {
        ItemBase result = this.getParent();

        while (result != null) {
            if (result.getItemType() == 4)
                break;
            result = result.getParent();
        }

        return result != null;
    }

    public ItemBase getFolder() {
        return findAncestorOfType(4);
    }

    /**
     * The nearest value wins: the item's own store is checked first, then each parent upward. A
     * property set nowhere reads as false, while a null name returns null.
     */
    public Boolean getProperty(String name) {
        if (name == null)
            return null;

        BooleanPropertyQuery query = new BooleanPropertyQuery(name);
        visitAncestors(query);
        if (query.getValue() == null) {
            return false;
        }

        return query.getValue();
    }

    private void visitAncestors(ItemProcessor processor) {
        if (processor == null)
            return;

        // A true result means the value was found here, so parents are not consulted.
        if (processor.process(this))
            // Finish with this branch of the tree
            return;

        ItemBase parent = getParent();
        if (parent != null) {
            parent.visitAncestors(processor);
            if (processor.canRepeat())
                return;
        }
    }

    /**
     * Unchecked cast: the result is assumed to fit the caller's type, LauncherItem for
     * findItemById.
     */
    private <T extends ItemBase> T doFindItemById(long id) {
        ItemByIdFinder finder = new ItemByIdFinder<>(id);
        visitItems(finder);
        return (T) finder.getItem();
    }

    public static class ItemBaseBuilder<T extends ItemBaseBuilder> {
        private long id = 0L;
        private ItemBase parent = null;

        public T setId(long id) {
            this.id = id;
            return (T) this;
        }
    }

    public static class BooleanPropertyQuery implements ItemProcessor {
        private Boolean value = null;
        private String key = null;

        public BooleanPropertyQuery(String key) {
            this.key = key;
        }

        @Override
        public boolean canRepeat() {
            // Once a value is found, this tells visitItems and visitAncestors to stop.
            return value != null;
        }

        @Override
        public boolean process(ItemBase item) {
            if (item == null || key == null)
                return false;

            // Reads the other item's private store directly, which works because this class is
            // nested inside ItemBase.
            value = item.properties.getProperty(key);
            return value != null;
        }

        public Boolean getValue() {
            return value;
        }
    }
}
