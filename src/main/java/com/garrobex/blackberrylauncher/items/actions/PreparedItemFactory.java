/*
 * Rebuilds a type-0 item as a fresh Shortcut, copying its grid position, span, title, icons,
 * intent, user serial, flags and page. Items of any other type turn into null. When LauncherUtils
 * reports a flag set on the package of the intent's component, the copy is dimmed, disabled and
 * hidden. Every copy gets a ViewableCleanup refresher bound to the copy itself.
 */
package com.garrobex.blackberrylauncher.items.actions;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.common.Logger;

public class PreparedItemFactory implements ViewableTransform {
    @Override
    public LauncherItem transform(LauncherItem item) {
        Shortcut shortcut = null;

        // Item type 0 is a shortcut
        if (item.getItemType() == 0) {
            // The casts to Shortcut below assume that every type-0 item is a Shortcut instance;
            // any other class throws ClassCastException.
            Shortcut.Builder shortcutBuilder = new Shortcut.Builder()
                    .withCellY(item.getCellY())
                    .withCellX(item.getCellX())
                    .withSpanY(item.getSpanY())
                    .withSpanX(item.getSpanX())
                    .withTitle(item.getTitle())
                    .withIcon(item.getDefaultIcon());

            shortcut = shortcutBuilder
                    .setIntent(((Shortcut) item).getIntent())
                    .setUserSerial(((Shortcut) item).getUserSerial())
                    .build();
            shortcut.setIcon(item.getDefaultIcon());
            shortcut.setFlags(((Shortcut) item).getFlags());
            // This later setIcon overrides the default set just above, so the copy keeps a custom
            // icon when one exists.
            shortcut.setIcon(item.getIconOrDefault());
            shortcut.setPage(item.getPage(), item.isPinned());
            try {
                ComponentName component = shortcut.getIntent().getComponent();
                if (component != null && LauncherUtils.isPackageFlagSet(component.getPackageName())) {
                    // If the package is flagged, we want to disable and hide
                    // the shortcut.
                    shortcut.setDimmed(true);
                    shortcut.setDisabledState(true);
                    shortcut.setVisible(false);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.errorMessage("Package not found:" + e.getMessage());
            }

            shortcut.setRefresher(new ViewableCleanup(shortcut));
        }
        return shortcut;
    }
}
