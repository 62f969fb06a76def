package com.garrobex.blackberrylauncher.model.process;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.MainActivity;
import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.blackberrylauncher.data.WidgetProviderCatalog;
import com.garrobex.blackberrylauncher.items.AllAppsButton;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.actions.IntentLaunchAction;
import com.garrobex.blackberrylauncher.items.actions.ViewableCleanup;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.shortcuts.support.ShortcutCreatorDescriptor;
import com.garrobex.shortcuts.support.ShortcutCreatorFilter;
import com.garrobex.shortcuts.support.ShortcutPinner;
import com.garrobex.shortcuts.support.ShortcutRegistry;

/**
 * Refreshes shortcuts, widgets and the all apps button from the app cache, the shortcut creators
 * and the widget providers.
 */
public class ShortcutRefresher extends AbstractItemFilter {

    private final AppCache database;
    private final WidgetProviderCatalog widgetProviders;

    ShortcutPinner shortcutSupport = ShortcutPinner.getInstance();
    ShortcutRegistry shortcutCreators;

    public ShortcutRefresher(AppCache database, WidgetProviderCatalog widgetProviders, ItemModelEditor model) {
        super(model);
        this.database = database;
        this.widgetProviders = widgetProviders;
        this.shortcutCreators = LauncherApplication.getInstance().shortcutRegistry;
    }

    /**
     * A non-zero popup widget id is the bound app widget id. When that id has no available
     * provider, the binding is reset and the shortcut is updated even if needsUpdate is false.
     */
    private void refreshShortcut(Shortcut shortcut, boolean needsUpdate) {
        // Clear the binding when the bound widget's provider is gone.
        if (shortcut.getPopupWidgetId() != 0 && !hasWidgetProvider(shortcut.getPopupWidgetId())) {
            Logger.debugMessage("Widget provider not found for Bound Widget ID: " + shortcut.getPopupWidgetId() + "," +
                    " shortcut: " + shortcut.getTitle());
            shortcut.setPopupWidgetId(0);
            needsUpdate = true;
        }

        // The refresher is rebuilt before the update, so it is recreated in every case.
        shortcut.setRefresher(new ViewableCleanup(shortcut));

        if (needsUpdate) {
            launcher.updateItem(shortcut);
        }
    }

    /**
     * Only the widgets popup panel is searched. An id that is missing there counts the same as an
     * id whose provider is unavailable.
     */
    private boolean hasWidgetProvider(long id) {
        for (LauncherItem widgetsItem : LayoutManager.getInstance().getWidgetsPopupPanel()) {
            if (widgetsItem.getItemType() == 5) {
                WidgetItem widgetItem = (WidgetItem) widgetsItem;
                if (widgetItem.getAppWidgetId() == id) {
                    return isProviderAvailable(widgetItem);
                }
            }
        }
        return false;
    }

    @Override
    public boolean accepts(ItemBase item) {
        // Notifications are turned off for each panel before its children are visited.
        // acceptsChildren turns them back on and sends one notification.
        if (item.getItemType() == 1) {
            GridPanel panel = (GridPanel) item;
            panel.setNotifyEnabled(false);
        }

        return false;
    }

    @Override
    public boolean acceptsChildren(ItemBase item) {
        if (item.getItemType() == 1) {
            GridPanel panel = (GridPanel) item;
            panel.setNotifyEnabled(true);
            panel.notifyListeners();
        }

        return false;
    }

    @Override
    public boolean acceptsRoot(ItemBase item) {
        int itemType = item.getItemType();

        // Without an activity nothing is refreshed; the icon conversions below need it.
        if (LauncherApplication.getInstance().getCurrentActivity() == null) {
            return false;
        }

        if (itemType == 0) {
            Shortcut shortcut = (Shortcut) item;
            boolean needsUpdate = false;

            // Refresh the icon override.
            if (shortcut.hasIconOverride()) {
                Drawable iconOverride = IconManager.getInstance().getCachedIcon(shortcut.getId(), shortcut.getDefaultIcon());

                // Fall back to the shortcut's icon when none is cached.
                if (iconOverride == null) {
                    iconOverride = shortcut.getIconOrDefault();
                }

                if (iconOverride != null && iconOverride instanceof BitmapDrawable) {
                    iconOverride = IconUtils.bitmapToIconDrawable(((BitmapDrawable) iconOverride).getBitmap(), LauncherApplication.getInstance().getCurrentActivity());
                }

                shortcut.setIconOverride(iconOverride);
            }

            // Shortcuts with a shortcut id take only the resolveShortcut path and skip the app
            // cache and bound-widget steps below.
            if (shortcut.getShortcutId() != null) {
                return resolveShortcut(shortcut);
            }

            // A shortcut is 'present' if it has a valid action (main) and a valid activity (component).
            boolean shortcutPresent = false;
            ComponentName component = null;
            if (shortcut.getIntent() != null) {
                component = shortcut.getIntent().getComponent();
            }
            if (component != null && Intent.ACTION_MAIN.equals(shortcut.getIntent().getAction())) {
                shortcutPresent = true;
            }

            AppCache.AppCacheEntry entry = null;
            // update the data from the app cache.
            if (shortcutPresent) {
                // The cache is looked up under the shortcut's own user serial.
                entry = database.getEntry(component, shortcut.getUserSerial());
                if (entry != null) {
                    if (!entry.getTitle().equals(shortcut.getTitle()) && shortcut.getIntent().getExtras() != null && !LauncherUtils.intentsEqual(entry.getIntent(), shortcut.getIntent())) {
                        // Title differs and the intent extras don't match the cached intent: leave the shortcut as is.
                        return false;
                    }
                    shortcut.setTitle(entry.getTitle());
                    shortcut.setIcon(entry.getIcon());
                    boolean markedForUpdate = false;
                    // The setters receive entry.isDimmed(), so after this block shortcut.isDimmed()
                    // equals it. Any change marks the shortcut for an update at the end.
                    if (shortcut.isDimmed() != entry.isDimmed()) {
                        shortcut.setDimmed(entry.isDimmed());
                        shortcut.setIconDefault(entry.isDimmed());
                        shortcut.setSelectable(entry.isDimmed());
                        markedForUpdate = true;
                    }

                    // This runs after the dimmed update above, so it sees the new state.
                    if (shortcut.isDimmed() && (shortcut.getFlags() & 4) != 0) {
                        shortcut.setPendingInstall(false);
                    }

                    // Any shortcut that has an icon override or is selectable is also marked for
                    // an update.
                    if (shortcut.hasIconOverride() || shortcut.isSelectable()) {
                        markedForUpdate = true;
                    }

                    // This replaces the cache icon set above, and the override too. Both become
                    // null when IconManager has no icon for the component.
                    Drawable iconOverride = IconManager.getInstance().getIcon(component, shortcut.getUserSerial());
                    if (iconOverride != null && iconOverride instanceof BitmapDrawable) {
                        iconOverride = IconUtils.bitmapToIconDrawable(((BitmapDrawable) iconOverride).getBitmap(), LauncherApplication.getInstance().getCurrentActivity());
                    }

                    shortcut.setIcon(iconOverride);
                    shortcut.setIconOverride(iconOverride);
                    shortcut.setFlags(entry.getFlags());

                    // clean up after removal of SD card
                    if (LauncherUtils.resolveIntentActivity(LauncherApplication.getContext(), shortcut.getIntent()) == null && shortcut.isDimmed()) {
                        Logger.debugMessage("App on SD card not resolvable asserting SD card removed: " + shortcut.getTitle());
                        shortcut.setPendingInstall(true);
                    }

                    shortcut.setClickAction(new IntentLaunchAction(shortcut.getIntent(), shortcut.getUserSerial()));
                    // The bound-widget check below can still set needsUpdate when markedForUpdate
                    // is false.
                    needsUpdate = markedForUpdate;
                }
                else {
                    // The entry is looked up again under the current user's serial. This only
                    // moves pending install for dimmed shortcuts and never marks the shortcut for
                    // an update.
                    UserManager um = (UserManager) LauncherApplication.getContext().getSystemService(Context.USER_SERVICE);
                    long serial = um.getSerialNumberForUser(android.os.Process.myUserHandle());
                    entry = database.getEntry(component, serial);
                    if (entry == null && shortcut.isDimmed()) {
                        Logger.debugMessage("App on SD card not available: " + shortcut.getTitle());
                        shortcut.setPendingInstall(true);
                    }
                    else if (entry != null && shortcut.isDimmed()) {
                        Logger.debugMessage("App on SD card available: " + shortcut.getTitle());
                        shortcut.setPendingInstall(false);
                    }
                }
            }

            // Clear the binding when the bound widget's provider is gone.
            if (shortcut.getPopupWidgetId() != 0 && !hasWidgetProvider(shortcut.getPopupWidgetId())) {
                Logger.debugMessage("Widget provider not found for Bound Widget ID: " + shortcut.getPopupWidgetId() + "," +
                        " shortcut: " + shortcut.getTitle());
                shortcut.setPopupWidgetId(0);
                needsUpdate = true;
            }

            // The refresher is rebuilt for every shortcut that reaches here, including those
            // without a cache entry.
            shortcut.setRefresher(new ViewableCleanup(shortcut));

            if (needsUpdate) {
                launcher.updateItem(shortcut);
            }
        }
        else if (5 == itemType) {
            WidgetItem widgetItem = (WidgetItem) item;
            // Reserved widgets are kept even without a provider, so promise widgets stay until a
            // binder handles them.
            if (!isProviderAvailable(widgetItem) && !widgetItem.isReserved()) {
                // Delete the item if its widget is not available anymore.
                Logger.debugMessage("Widget provider not found for Widget ID: " + widgetItem.getAppWidgetId());
                // The host view is removed through the activity when there is one; the model drop
                // still happens whenever the widget has a parent.
                MainActivity act = (MainActivity) LauncherApplication.getInstance().getCurrentActivity();
                if (act != null) {
                    act.removeWidget(widgetItem);
                }

                // The parent is cast to GridPanel.
                GridPanel rootPanel = (GridPanel) widgetItem.getParent();
                if (null != rootPanel) {
                    launcher.dropItem(widgetItem, rootPanel);
                }
            }
        }
        else if (999 == itemType) {
            // Set the icon to the default one
            ((AllAppsButton) item).setIcon(IconManager.getInstance().getDefaultIcon());
        }

        return false;
    }

    /**
     * ShortcutRefresher resolution for package shortcuts.
     *
     * @param shortcut Shortcut to examine.
     * @return false
     */
    private boolean resolveShortcut(Shortcut shortcut) {
        Intent intent = shortcut.getIntent();

        // Fetched before the version guard, even though a return below N_MR1 does not use it.
        UserManager um = (UserManager) LauncherApplication.getContext().getSystemService(Context.USER_SERVICE);

        // Version guard
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return false;
        }

        // A null intent still gets a rebuilt refresher and the bound-widget check.
        if (intent == null) {
            refreshShortcut(shortcut, false);
            return false;
        }

        ComponentName component = intent.getComponent();
        // A null component returns without rebuilding the refresher.
        if (component == null) {
            return false;
        }

        // The cache is checked under the current user's serial, not the shortcut's. A missing
        // entry on a shortcut that is not dimmed still clears pending install.
        long serial = um.getSerialNumberForUser(android.os.Process.myUserHandle());
        AppCache.AppCacheEntry entry = database.getEntry(component, serial);
        if (entry == null && shortcut.isDimmed()) {
            Logger.debugMessage("App on SD card not available:" + shortcut.getTitle());
            shortcut.setPendingInstall(true);

        }
        else {
            shortcut.setPendingInstall(false);
        }

        // Check whether the shortcut is enabled.
        boolean enabled = ShortcutPinner.getInstance().isShortcutEnabled(LauncherApplication.getContext(), component, shortcut.getShortcutId(), um.getUserForSerialNumber(shortcut.getUserSerial()));
        if (enabled) {
            shortcut.setSuspended(false);
            return false;
        }

        // The descriptor is found by the component's package with no filter.
        ShortcutCreatorDescriptor creatorDescriptor = shortcutCreators.getDescriptor(shortcutSupport.getPackageName(component), (ShortcutCreatorFilter) null);

        // With a missing or orphan descriptor, the shortcut is suspended and returns without
        // refreshShortcut.
        if (null == creatorDescriptor || creatorDescriptor.isOrphan()) {
            // no usable descriptor, mark suspended
            shortcut.setSuspended(true);
            return false;
        }

        // look for an enabled creator shortcut matching this shortcut's id and user
        for (ShortcutCreatorDescriptor sd : creatorDescriptor.creators) {
            ShortcutInfo creatorShortcutInfo = sd.getShortcutInfo();

            // A match needs an enabled creator shortcut with the same id and the same user serial;
            // its label then becomes the title.
            if (creatorShortcutInfo != null &&
                    creatorShortcutInfo.isEnabled() &&
                    shortcut.getShortcutId().equals(creatorShortcutInfo.getId()) &&
                    shortcut.getUserSerial() == um.getSerialNumberForUser(creatorShortcutInfo.getUserHandle())
                    ) {

                shortcut.setTitle(sd.getLabelFromShortcut(creatorShortcutInfo));
                shortcut.setSuspended(false);
                refreshShortcut(shortcut, false);
                return false;
            }
        }

        // no enabled match, mark suspended
        shortcut.setSuspended(true);
        refreshShortcut(shortcut, false);
        return false;
    }

    private boolean isProviderAvailable(WidgetItem widgetItem) {
        // Availability is checked for the widget's component under its profile id.
        return widgetProviders.containsEntry(widgetItem.getComponentName(), widgetItem.getProfileId());
    }

}
