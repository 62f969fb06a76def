/*
 * Implements every DataListener callback as an empty method, so a listener can extend it and
 * override only the callbacks it needs; any callback it does not override is ignored without
 * notice.
 */
package com.garrobex.blackberrylauncher.data;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

import java.util.List;

public class EmptyDataListener implements DataListener {
    @Override
    public void onGridLayoutChanged(Context context, int left, int top, int right, int bottom) {
    }

    @Override
    public void onUserRemoved(AppCache appCache, int sortMethod) {
    }

    @Override
    public void onCachesLoaded(AppCache appCache, WidgetProviderCatalog widgetCache) {
    }

    @Override
    public void onUserAdded(AppCache appCache, WidgetProviderCatalog widgetCache, long userSerial) {
    }

    @Override
    public void onPackageChanged(AppCache appCache, WidgetProviderCatalog widgetCache, String pName) {
    }

    @Override
    public void onPackageUserChanged(AppCache appCache, WidgetProviderCatalog widgetCache, String pName, long userSerial) {
    }

    @Override
    public void onPackagesChanged(AppCache appCache, WidgetProviderCatalog widgetCache, String[] pNames, long userSerial) {
    }

    @Override
    public void onPackagesRemoved(AppCache appCache, String[] pNames, long userSerial) {
    }

    @Override
    public void onDefaultsLoaded(LayoutXmlParser parser) {
    }

    @Override
    public void onShortcutsUpdated(String packageName, List<ShortcutInfo> shortcuts, UserHandle userHandle) {
    }

    @Override
    public void onAppCacheReady(AppCache appCache) {
    }

    /**
     * With no override, a subclass ignores the reload DataAgent sends after locale, profile and
     * cache changes.
     */
    @Override
    public void onReloadCaches(AppCache appCache, WidgetProviderCatalog widgetCache) {
    }

    @Override
    public void onPackageRemoved(AppCache appCache, WidgetProviderCatalog widgetCache, String packageName, long serialNumber) {
    }

    @Override
    public void onPackagesUnavailable(AppCache appCache, WidgetProviderCatalog widgetCache, String[] packages) {
    }

    @Override
    public void onPackagesAvailable(AppCache appCache, String[] packages, long serialNumber) {
    }

    /**
     * With no override, a subclass also ignores onEpochChanged, which DataAgent sends for each
     * RefreshRequestEvent.
     */
    @Override
    public void onEpochChanged(AppCache appCache, WidgetProviderCatalog widgetCache) {
    }
}
