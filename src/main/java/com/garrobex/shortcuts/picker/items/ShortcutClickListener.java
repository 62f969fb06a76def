/*
 * Callback for a launcher Shortcut chosen from the grid that ItemAdapter shows.
 */
package com.garrobex.shortcuts.picker.items;

import com.garrobex.blackberrylauncher.items.Shortcut;

public interface ShortcutClickListener {
    void onShortcutSelected(Shortcut item);
}
