/*
 * Sets the suspended flag of a package's pinned shortcuts from the ShortcutInfo that
 * ShortcutPinner returns for each shortcut id and user. A shortcut counts as enabled only when
 * that info exists and reports enabled; otherwise it is suspended. A disabled message, when
 * present, is copied and saved through the model.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.support.ShortcutPinner;

import java.util.List;

/**
 * Updates the shortcut "enabled" state.
 */
public class ShortcutStateUpdater extends BaseItemProcessor {

    private final List<ShortcutInfo> shortcuts; // shortcuts for the package/user
    private long serialNumber;
    private UserHandle user;
    private final String packageName;
    ShortcutPinner shortcutSupport = ShortcutPinner.getInstance();

    public ShortcutStateUpdater(ItemModelEditor model, String packageName, List<ShortcutInfo> shortcuts, UserHandle user) {
        super(model);
        UserManager um = (UserManager) LauncherApplication.getContext().getSystemService(Context.USER_SERVICE);
        this.packageName = packageName;
        this.shortcuts = shortcuts;
        // The serial is computed once here and compared with each shortcut's serial in process.
        this.serialNumber = um.getSerialNumberForUser(user);
        this.user = user;
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    @Override
    public boolean process(ItemBase item) {
        // Version guard
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // Below API 25, where ShortcutInfo does not exist, every item gets true, the only path
            // that returns true.
            return true;
        }

        if (item.getItemType() != 0) {
            return false;
        }
        Shortcut shortcut = (Shortcut) item;

        Intent intent = shortcut.getIntent();
        // Shortcuts without an explicit component or a shortcut id are left alone.
        if (intent == null || intent.getComponent() == null) {
            return false;
        }
        String sid = shortcut.getShortcutId();
        if (sid == null) {
            return false;
        }

        // A null package matches nothing, so no shortcut changes.
        if (packageName == null) {
            return false;
        }

        // for shortcuts belonging to this package and user, look up the shortcut by id and change state as needed.
        if (packageName.equals(intent.getComponent().getPackageName()) && (shortcut.getUserSerial() == serialNumber)) {
            boolean enabled = false;
            ComponentName component = intent.getComponent();
            // Looked up by component, shortcut id and user handle; a null result counts as
            // disabled.
            ShortcutInfo info = shortcutSupport.getShortcut(LauncherApplication.getContext(), component, sid, user);
            if (info != null && info.isEnabled()) {
                enabled = true;
            }
            else {
                // disabled, add the reason message
                if (info != null && info.getDisabledMessage() != null) {
                    shortcut.setDisabledMessage(info.getDisabledMessage().toString());
                    // The model is updated only when a message was copied; the suspension change
                    // below is not followed by updateItem here.
                    model.updateItem(shortcut);
                }
            }

            if (enabled) {
                shortcut.setSuspended(false);
            }
            else {
                shortcut.setSuspended(true);
            }
        }
        return false;
    }
}
