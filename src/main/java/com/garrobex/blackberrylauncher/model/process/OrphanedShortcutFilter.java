/*
 * Filter for ItemFilter2 that removes unlocked shortcuts with the given user serial whose explicit
 * component no longer resolves to an activity, unless the shortcut has flags. Widgets are never
 * removed.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.pm.PackageManager;

import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.common.Logger;
import com.garrobex.common.LauncherApplication;

/**
 * Custom ItemFilter2 that detects and removes shortcuts that cannot be resolved
 * by the operating system.
 *
 */
public class OrphanedShortcutFilter extends ItemFilter2 {
    private long itemId;

    public OrphanedShortcutFilter(ItemModelEditor model, long itemId) {
        super(model);
        this.itemId = itemId;
    }

    @Override
    protected boolean matchesShortcut(Shortcut shortcut) {
        // The constructor's itemId is compared with the shortcut's user serial. Locked shortcuts
        // are always kept.
        if (shortcut.getUserSerial() != itemId || shortcut.isLocked()) {
            return false;
        }
        // Try to find the activity for the intent from the Shortcut
        if (shortcut.getIntent() != null) {
            if (shortcut.getIntent().getComponent() != null) {
                PackageManager manager = LauncherApplication.getAppContext().getPackageManager();
                // resolveActivity returns null when no installed activity handles the intent.
                // Flagged shortcuts are kept even then.
                return manager.resolveActivity(shortcut.getIntent(), 0) == null && !shortcut.hasFlags();
            }
        } else {
            // Shortcuts with a null intent are logged and kept. Shortcuts with an intent but no
            // component are kept silently.
            Logger.infoMessage(String.format("Shortcut with null intent found. Not removing. ID: %d, Custom Label: %b, Label: %s", shortcut.getId(), shortcut.isSelectable(), shortcut.getTitle() != null ? shortcut.getTitle() : "[Null Label Value]"));
        }
        return false;
    }

    @Override
    protected boolean matchesWidget(WidgetItem widget) {
        return false;
    }

}
