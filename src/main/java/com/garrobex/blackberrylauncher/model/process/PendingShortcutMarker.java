/*
 * Sets the disabled state on a shortcut whose explicit component belongs to the package and whose
 * user serial matches, returning true once it has done so.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.Intent;

import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;

/**
 * Marks the first shortcut of the package (of any package when none is given) and user as disabled.
 */
public class PendingShortcutMarker implements ItemProcessor {

    private final String packageName;
    private long userSerial;

    public PendingShortcutMarker(String packageName, long userSerial) {
        this.packageName = packageName;
        this.userSerial = userSerial;
    }

    @Override public boolean canRepeat() {
        return false;
    }

    @Override public boolean process(ItemBase item) {
        if (item.getItemType() == 0) {
            Shortcut shortcut = (Shortcut) item;
            Intent intent = shortcut.getIntent();
            if (intent != null && intent.getComponent() != null) {
                // A null packageName skips the package test, so any component-bearing shortcut of
                // the user matches.
                if (packageName == null || intent.getComponent().getPackageName().equals(packageName)) {
                    if (shortcut.getUserSerial() == userSerial) {
                        shortcut.setDisabledState(true);
                        // True is returned only here; shortcuts without an intent or explicit
                        // component never match.
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
