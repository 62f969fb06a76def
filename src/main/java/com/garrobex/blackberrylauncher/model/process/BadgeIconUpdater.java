/*
 * Swaps the icons of shortcuts that launch one given component for a user-badged version of a
 * supplied drawable, working as an ItemProcessor that is handed items one at a time. Only items of
 * type 0 are examined; each is cast to Shortcut and must have an intent whose component equals the
 * one given at construction. process returns false in every case, and canRepeat is false.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.common.LauncherApplication;

public class BadgeIconUpdater implements ItemProcessor
{

    private ComponentName component;
    private Drawable badge;

    public BadgeIconUpdater (ComponentName component, Drawable badge)
    {
        this.component = component;
        this.badge = badge;
    }

    @Override
    public boolean canRepeat ()
    {
        return false;
    }

    @Override
    public boolean process (ItemBase item)
    {
        if (item.getItemType() == 0)
        {
            Shortcut shortcut = (Shortcut)item;
            // Shortcuts without an intent or without an explicit component cannot match and are
            // skipped.
            if (shortcut.getIntent() == null || shortcut.getIntent().getComponent() == null)
            {
                return false;
            }
            ComponentName otherComponent = shortcut.getIntent().getComponent();
            if (otherComponent.equals(component))
            {
                Context context = LauncherApplication.getContext();
                // The shortcut's stored user serial is resolved to a UserHandle, so the badge is
                // applied for the profile that owns the shortcut.
                long userSerial = shortcut.getUserSerial();
                UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                UserHandle userHandle = userManager.getUserForSerialNumber(userSerial);
                shortcut.setIcon(context.getPackageManager().getUserBadgedIcon(badge, userHandle));
                // The override gets IconManager's badged variant of the drawable, badged again for
                // the same user, while the plain icon gets only the user badge.
                shortcut.setIconOverride(context.getPackageManager().getUserBadgedIcon(IconManager.getInstance().getBadgedIcon(badge), userHandle));
            }
            return false;
        }
        return false;
    }
}
