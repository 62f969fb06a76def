/*
 * Passes a package's list of shortcut infos and the owning user to bus subscribers.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.List;

public class ShortcutsEvent {

    public final String packageName;
    public final List<ShortcutInfo> shortcuts;
    public final UserHandle userHandle;

    protected ShortcutsEvent(String packageName, List<ShortcutInfo> shortcuts,
                             UserHandle userHandle) {
        this.packageName = packageName;
        // The list is stored by reference, so later changes made by the poster are visible to
        // subscribers.
        this.shortcuts = shortcuts;
        this.userHandle = userHandle;
    }

    public static void post(String packageName, List<ShortcutInfo> shortcuts,
                            UserHandle userHandle) {
        // Only the user is required; a null package name or shortcut list is posted unchanged, so
        // subscribers must handle both.
        if (userHandle == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new ShortcutsEvent(packageName, shortcuts, userHandle));
    }
}
