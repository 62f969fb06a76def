/*
 * Filter for ItemFilter2 that removes every shortcut whose user serial, and every widget whose
 * profile id, equals the given serial number, regardless of package or locked state.
 */
package com.garrobex.blackberrylauncher.model.process;

import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;

/**
 * Custom ItemFilter2 implementation to remove items with serial numbers
 * matching the supplied value.
 *
 */
public class SerialNumberFilter extends ItemFilter2 {
    private long serialNumber;

    public SerialNumberFilter(ItemModelEditor model, long serialNumber) {
        super(model);
        this.serialNumber = serialNumber;
    }

    @Override
    protected boolean matchesShortcut(Shortcut shortcut) {
        return shortcut.getUserSerial() == serialNumber;
    }

    @Override
    protected boolean matchesWidget(WidgetItem widget) {
        return widget.getProfileId() == serialNumber;
    }

}
