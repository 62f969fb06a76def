/*
 * Defines the callbacks through which DataAgent pushes cache and system changes to its loaders.
 * Each callback receives the AppCache and, where relevant, the WidgetProviderCatalog, along with
 * the package names and user serial involved. DataAgent passes its own cache objects and calls
 * each method on every listener in list order.
 */
package com.garrobex.blackberrylauncher.data;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

import java.util.List;

public interface DataListener {
    public void onGridLayoutChanged(Context context, int left, int top, int right, int bottom);

    /**
     * DataAgent calls this from its ItemSortingEvent handler with the event's sort method.
     */
    public void onUserRemoved(AppCache appCache, int sortMethod);

    public void onCachesLoaded(AppCache appCache, WidgetProviderCatalog widgetCache);

    public void onUserAdded(AppCache appCache, WidgetProviderCatalog widgetCache, long userSerial);

    public void onPackageChanged(AppCache appCache, WidgetProviderCatalog widgetCache, String pName);

    public void onPackageUserChanged(AppCache appCache, WidgetProviderCatalog widgetCache, String pName,
                                     long userSerial);

    public void onPackagesChanged(AppCache appCache, WidgetProviderCatalog widgetCache, String[] pNames,
                                  long userSerial);

    /**
     * pNames is null when DataAgent was given no package names and reloaded the user's whole
     * package set.
     */
    public void onPackagesRemoved(AppCache appCache, String[] pNames, long userSerial);

    public void onDefaultsLoaded(LayoutXmlParser parser);

    public void onShortcutsUpdated(String packageName, List<ShortcutInfo> shortcuts, UserHandle userHandle);

    public void onAppCacheReady(AppCache appCache);

    public void onReloadCaches(AppCache appCache, WidgetProviderCatalog widgetCache);

    public void onPackageRemoved(AppCache appCache, WidgetProviderCatalog widgetCache, String packageName,
                                 long serialNumber);

    /**
     * packages is null when the call follows the addition of a new user.
     */
    public void onPackagesUnavailable(AppCache appCache, WidgetProviderCatalog widgetCache, String[] packages);

    /**
     * packages may be null, meaning the user's whole package set was reloaded.
     */
    public void onPackagesAvailable(AppCache appCache, String[] packages, long serialNumber);

    public void onEpochChanged(AppCache appCache, WidgetProviderCatalog widgetCache);
}
