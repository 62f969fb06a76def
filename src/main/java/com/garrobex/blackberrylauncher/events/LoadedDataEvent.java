/*
 * Delivers a loaded app cache and widget provider catalog, plus a container type, to bus
 * subscribers in one event.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.blackberrylauncher.data.WidgetProviderCatalog;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class LoadedDataEvent {

    public final AppCache itemInfo;
    public final WidgetProviderCatalog data;
    public final ContainerType sources;

    protected LoadedDataEvent(AppCache itemInfo, WidgetProviderCatalog data,
                              ContainerType sources) {
        this.itemInfo = itemInfo;
        this.data = data;
        this.sources = sources;
    }

    public static void post(AppCache itemInfo, WidgetProviderCatalog data,
            ContainerType sources) {
        // Only the cache and catalog are required; a null container type is posted as is, so
        // subscribers must allow for it while the other two fields are non-null.
        if (itemInfo == null || data == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new LoadedDataEvent(itemInfo, data, sources));
    }

}
