/*
 * Supplies the widget popup container to the DataLoader framework. It names the WIDGETS_POPUP
 * container type, builds a default collection holding one grid panel with notification turned off,
 * and reports no row or column limit. On first loading of defaults it builds a persistable
 * collection of the same shape and registers a ModelSerializer that has already visited it as a
 * listener on the store. applyLayoutMode posts an ItemPlacedEvent whose code depends on whether
 * the model is the default one and on the store's type.
 */
package com.garrobex.blackberrylauncher.data;

import android.util.Log;

import com.garrobex.blackberrylauncher.events.ItemPlacedEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.model.process.ModelSerializer;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.common.Logger;
import com.garrobex.common.database.LauncherModelDatabase;
import com.garrobex.common.database.WorkspaceStore;

public class WidgetPopupLoader extends DataLoader
{

    public WidgetPopupLoader(DataAgent agent)
    {
        super(agent);
    }

    public WidgetPopupLoader(DataAgent agent, WorkspaceStore store)
    {
        super(agent, store);
    }

    @Override
    protected PanelCollection createDefaultLayout()
    {
        // Same single-panel shape as the collection built in onDefaultsLoaded, but without the
        // persistable property set.
        PanelCollection panelCollection = (new PanelCollection.Builder(ContainerType.WIDGETS_POPUP)).build();
        GridPanel panel = (new GridPanel.Builder()).build();
        panel.setNotifyEnabled(false); // disable notify
        panelCollection.addPanel(panel);
        return panelCollection;
    }

    @Override
    public void onDefaultsLoaded(LayoutXmlParser widgetPopupCollaction)
    {
        Log.i("DBG", "widget popup first launch - should occur after 'decoding layout'");
        try
        {
            PanelCollection panelCollection  = (new PanelCollection.Builder(ContainerType.WIDGETS_POPUP)).build();
            panelCollection.setProperty("persistable", Boolean.valueOf(true));
            GridPanel panel = (new GridPanel.Builder()).build();
            panel.setNotifyEnabled(false); // disable notify
            panelCollection.addPanel(panel);
            
            ModelSerializer modelSerializer = new ModelSerializer();
            // The serializer visits the new collection's items first, and only then is added as a
            // listener on the store inherited from DataLoader.
            panelCollection.visitItems(modelSerializer);
            store.addListener(modelSerializer);
        }
        catch (Throwable exception)
        {
            Log.i("DBG", "widget popup load failed");
            Logger.errorMessage( (new StringBuilder()).append("Unable to insert empty collection for widget pop ").append("panel.").toString());
        }
    }

    @Override
    protected void applyLayoutMode(PanelCollection collection, boolean isDefaultModel)
    {
        // The default-model check comes first, so a default model posts 1 even when the store is a
        // LauncherModelDatabase. Otherwise a LauncherModelDatabase store posts 2 and any other
        // store posts 0.
        if (isDefaultModel)
            ItemPlacedEvent.post(collection, 1);
        else if (store instanceof LauncherModelDatabase)
            ItemPlacedEvent.post(collection, 2);
        else
            ItemPlacedEvent.post(collection, 0);
    }

    @Override
    protected ContainerType getContainerType()
    {
        return ContainerType.WIDGETS_POPUP;
    }

    @Override
    protected int getDefaultRowCount()
    {
        // No row limit applies.
        return Integer.MAX_VALUE;
    }

    @Override
    protected int getDefaultColumnCount()
    {
        // No column limit applies.
        return Integer.MAX_VALUE;
    }
}
