/*
 * Base for filters that clean one grid panel at a time. process walks a panel's children and asks
 * the subclass hooks whether each shortcut or widget matches; matches are removed from the model.
 * Along the way it dissolves folders holding under two items and rearranges the others. Removals
 * and re-additions are collected during the walk and applied afterwards, with a single listener
 * notification for the panel if anything changed.
 */
package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.data.LoadState;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.common.LauncherApplication;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper sub-class to make the creation of custom filters simpler.  Simply implement
 * the matches* methods (one for shortcuts, one for widgets).
 *
 */
public abstract class ItemFilter2 extends BaseItemProcessor {

    /**
     * Optional load state. When it is set and both loaded and ready, process removes every
     * shortcut and widget regardless of the matches hooks.
     */
    protected LoadState dataState;

    public ItemFilter2(ItemModelEditor model) {
        super(model);
    }

    public ItemFilter2(ItemModelEditor model, LoadState dataState) {
        super(model);
        this.dataState = dataState;
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    /**
     * Returns true when the shortcut should be dropped from its panel. A subclass may also edit
     * the shortcut here and return false.
     */
    protected abstract boolean matchesShortcut(Shortcut shortcut);

    protected abstract boolean matchesWidget(WidgetItem widget);

    @Override
    public boolean process(ItemBase item) {
        // Only grid panels are processed. Any other item type passes through untouched, and the
        // method returns false either way.
        if(item.getItemType() == 1) { // grid panel
            boolean includeAll = dataState != null && dataState.loaded && dataState.ready;
            GridPanel panel = (GridPanel) item;
            Iterator<LauncherItem> iterator = panel.iterator();
            ArrayList<LauncherItem> iconsToRemove = new ArrayList<LauncherItem>();
            ArrayList<LauncherItem> iconsToAdd = new ArrayList<LauncherItem>();
            boolean dirty = false;
            // The panel is only read during iteration. The two lists defer every change so the
            // iterator never sees the panel being modified.
            while(iterator.hasNext()) {
                LauncherItem child = iterator.next();
                switch(child.getItemType()) {
                    case 4: // folder
                        FolderItem folder = (FolderItem) child;
                        // Every folder of under two items is dissolved, whether or not it matched. Its
                        // last item takes the folder's cell and replaces it on the panel.
                        if(!folder.holdsSeveralItems()) {
                            dirty = true;
                            iconsToRemove.add(folder);
                            LauncherItem lastItem = folder.getLastItem();
                            if(lastItem != null) {
                                lastItem.setCellY(folder.getCellY());
                                lastItem.setCellX(folder.getCellX());
                                model.dropItem(lastItem, folder);
                                iconsToAdd.add(lastItem);
                            }
                            PanelCollection contents = folder.getContents();
                            if(contents != null) {
                                contents.notifyListeners();
                            }
                        }
                        else {
                            // Folders that keep two or more items are only rearranged, never
                            // removed.
                            model.rearrangeFolder(folder, true);
                        }
                        break;
                    case 0: // shortcut
                        Shortcut shortcut = (Shortcut) child;
                        if(includeAll || matchesShortcut(shortcut)) {
                            dirty = true;
                            iconsToRemove.add(shortcut);
                        }
                        break;
                    case 5: // widget
                        WidgetItem widget = (WidgetItem) child;
                        if(includeAll || matchesWidget(widget)) {
                            dirty = true;
                            // The widget is also removed from the current activity when one
                            // exists. With no activity, only the model entry is dropped.
                            MainActivity main = (MainActivity) LauncherApplication.getInstance().getCurrentActivity();
                            if(main != null) {
                                main.removeWidget(widget);
                            }
                            iconsToRemove.add(widget);
                        }
                        break;
                }
            }
            // Drops run before adds, so a dissolved folder leaves its cell before the promoted
            // last item is placed there.
            for(LauncherItem remove : iconsToRemove) {
                model.dropItem(remove, panel);
            }
            for(LauncherItem add : iconsToAdd) {
                model.placeItem(add, panel);
            }
            // Listeners are notified once per panel, and only when at least one child was removed.
            if(dirty) {
                panel.notifyListeners();
            }
        }
        return false;
    }
}
