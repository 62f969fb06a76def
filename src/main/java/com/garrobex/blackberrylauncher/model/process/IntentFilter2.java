/*
 * Filter for ItemFilter2 that removes shortcuts whose title equals the given label and whose
 * intent filter-equals the given intent. Widgets are never matched. When the supplied load state
 * is both loaded and ready, the base class removes every shortcut and widget instead.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.Intent;

import com.garrobex.blackberrylauncher.data.LoadState;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;

/**
 * A custom ItemFilter2 implementation that matches shortcuts by
 * label and intent.
 *
 */
public class IntentFilter2 extends ItemFilter2 {
    private Intent intent;
    private String label;
    private boolean replaceExisting;
    private boolean matched;


    public IntentFilter2(ItemModelEditor model, Intent intent, String label, boolean replaceExisting, LoadState loadState) {
        super(model, loadState);
        this.intent = intent;
        this.label = label;
        this.replaceExisting = replaceExisting;
        matched = false;
    }

    @Override
    protected boolean matchesShortcut(Shortcut shortcut) {
        // filterEquals compares action, data, type, package, component and categories but ignores
        // extras. A null label matches nothing.
        return label != null && label.equals(shortcut.getTitle()) && shortcut.getIntent() != null
                && shortcut.getIntent().filterEquals(intent);
    }

    @Override
    protected boolean matchesWidget(WidgetItem widget) {
        return false;
    }
}
