/*
 * For shortcuts with an explicit component that match the package (any package when it is null)
 * and the user serial, clears the disabled state. With no package, a component the app cache
 * reports disabled is skipped. In that case a shortcut with a shortcut id is also unsuspended when
 * ShortcutPinner reports it enabled for the user. process returns false in every path.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.support.ShortcutPinner;

/**
 * Clears the disabled state of shortcuts of the package and user, and unsuspends shortcuts that are enabled again.
 */
public class ShortcutRemovalChecker implements ItemProcessor {

    private final String packageName;
    private long userSerial;
    private ShortcutPinner shortcutSupport;

    public ShortcutRemovalChecker(String packageName, long userSerial) {
        this.packageName = packageName;
        this.userSerial = userSerial;
        this.shortcutSupport = ShortcutPinner.getInstance();
    }

    @Override public boolean canRepeat() {
        return false;
    }

    @Override
    public boolean process(ItemBase item) {
        if (item.getItemType() == 0) {
            Shortcut shortcut = (Shortcut) item;
            Intent intent = shortcut.getIntent();
            if (intent != null && intent.getComponent() != null) {
                if (packageName == null || intent.getComponent().getPackageName().equals(packageName)) {
                    if (shortcut.getUserSerial() == userSerial) {
                        if (packageName == null) {
                            // Returning here leaves both the disabled and suspended states as they
                            // were.
                            if (LauncherApplication.getInstance().getAppCache().isComponentDisabled(shortcut.getIntent().getComponent(), userSerial)) {
                                return false;
                            }

                            // With no package given, check whether the shortcut is no longer suspended.
                            if (shortcut.getShortcutId() != null && shortcut.getIntent() != null) {
                                boolean enabled = false;
                                ComponentName component = shortcut.getIntent().getComponent();

                                UserManager um = (UserManager) LauncherApplication.getContext().getSystemService(Context.USER_SERVICE);
                                // The user handle comes from userSerial, which already equals the
                                // shortcut's serial at this point.
                                enabled = shortcutSupport.isShortcutEnabled(LauncherApplication.getContext(), component, shortcut.getShortcutId(), um.getUserForSerialNumber(userSerial));
                                // Only a positive answer changes state; a disabled answer leaves
                                // an existing suspension in place rather than setting one.
                                if (enabled) {
                                    shortcut.setSuspended(false);
                                }
                            }
                        }
                        // Runs for each matching shortcut, with or without a package, unless the
                        // app cache check returned above.
                        shortcut.setDisabledState(false);
                        if (shortcut.hasFlags()) {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }
}
