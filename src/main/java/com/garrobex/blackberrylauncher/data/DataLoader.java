package com.garrobex.blackberrylauncher.data;

import android.util.Log;

import com.garrobex.blackberrylauncher.events.LoadedDataEvent;
import com.garrobex.blackberrylauncher.items.ItemGroup;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.process.ModelSerializer;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.LauncherDatabaseHelper;
import com.garrobex.common.database.WorkspaceStore;

/**
 * Loads one container (desktop, dock, widgets popup) from its store. On first launch the default
 * layout's collection for the container is written to the store first. Each load is verified
 * against the app cache, fixed up by the subclass and then published by it.
 */
public abstract class DataLoader extends EmptyDataListener {
    private static final String LOG_TAG = "DataLoader";

    protected final DataAgent agent;
    protected final WorkspaceStore store;

    /**
     * Set when the defaults were written, cleared by the next load, which publishes them as such.
     */
    private boolean defaultsLoaded = false;

    public DataLoader(DataAgent agent) {
        this(agent, LauncherDatabaseHelper.getInstance());
    }

    public DataLoader(DataAgent agent, WorkspaceStore store) {
        this.agent = agent;
        this.store = store;
    }

    /**
     * The collection used when the store holds none for the container.
     */
    protected abstract PanelCollection createDefaultLayout();

    /**
     * Fix-up after verification; nothing by default.
     */
    protected void applyDefaultCellCounts(PanelCollection collection) {
    }

    /**
     * Hands the loaded collection on; defaultsLoaded tells a freshly written default layout.
     */
    protected abstract void applyLayoutMode(PanelCollection collection, boolean defaultsLoaded);

    protected abstract ContainerType getContainerType();

    protected abstract int getDefaultRowCount();

    protected abstract int getDefaultColumnCount();

    @Override
    public void onDefaultsLoaded(LayoutXmlParser parser) {
        if (parser == null) {
            return;
        }
        try {
            ItemGroup group = parser.load(LauncherApplication.getAppContext());
            PanelCollection collection = group.getItem(getContainerType());
            if (collection != null) {
                ModelSerializer serializer = new ModelSerializer();
                collection.visitItems(serializer);
                store.addListener(serializer);
            }
            defaultsLoaded = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to load the default layout for " + getContainerType(), e);
        }
    }

    @Override
    public void onCachesLoaded(AppCache appCache, WidgetProviderCatalog widgetCache) {
        PanelCollection collection = store.loadItem(getContainerType());
        if (collection == null) {
            collection = createDefaultLayout();
        }

        ItemVerifier model = agent.getModel();
        if (model != null) {
            model.verify(collection, getDefaultRowCount(), getDefaultColumnCount());
        }
        applyDefaultCellCounts(collection);

        boolean defaults = defaultsLoaded;
        defaultsLoaded = false;
        applyLayoutMode(collection, defaults);
    }

    /**
     * The shortcuts of the container are refreshed from the reloaded caches.
     */
    @Override
    public void onReloadCaches(AppCache appCache, WidgetProviderCatalog widgetCache) {
        LoadedDataEvent.post(appCache, widgetCache, getContainerType());
    }

    /**
     * The icons were dropped (e.g. another icon pack was chosen): the shortcuts take them again.
     */
    @Override
    public void onEpochChanged(AppCache appCache, WidgetProviderCatalog widgetCache) {
        onReloadCaches(appCache, widgetCache);
    }
}
