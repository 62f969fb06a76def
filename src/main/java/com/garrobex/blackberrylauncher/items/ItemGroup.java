/*
 * Groups panel collections by container type, at most one per type, and marks itself persistable;
 * each stored collection gets this group as its parent.
 */
package com.garrobex.blackberrylauncher.items;

import java.util.HashMap;

import com.garrobex.blackberrylauncher.model.ContainerType;

public class ItemGroup extends ItemBase {
	private HashMap<ContainerType, PanelCollection> items = new HashMap<>(10);

	public ItemGroup() {
		setProperty("persistable", true);
	}

	@Override
	public int getItemType() {
		return 3;
	}

	@Override
	public ItemBase getChild(final int pos) {
		if(pos < 0 || pos >= getChildCount()) {
			return null;
		}

		// The position indexes the map's values in HashMap iteration order, which does not follow
		// insertion order.
		return (ItemBase) items.values().toArray()[pos];
	}

	public PanelCollection getItem(final ContainerType type) {
		return items.get(type);
	}

	public boolean addItem(final ContainerType type, final PanelCollection panels) {
		if(type == null || panels == null) {
			return false;
		}

		// Replacing a type's collection detaches the old one by clearing its parent.
		PanelCollection oldItem = items.put(type, panels);
		if(oldItem != null) {
			oldItem.setParent(null);
		}
		panels.setParent(this);

		return true;
	}

	@Override
	public int getChildCount() {
		return items.size();
	}
}
