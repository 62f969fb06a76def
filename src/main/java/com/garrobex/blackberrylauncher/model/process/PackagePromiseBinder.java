package com.garrobex.blackberrylauncher.model.process;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.WidgetIdAllocator;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.actions.ViewableCleanup;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * "Bind" promise shortcuts and widgets where package matches.
 */
public class PackagePromiseBinder extends BaseItemProcessor {

    private final String packageName;
    private final long userSerial;

    /**
     * Only widgets are handled; shortcuts pass through unchanged.
     */
    public PackagePromiseBinder(ItemModelEditor model, String packageName, long userSerial) {
        super(model);
        this.packageName = packageName;
        this.userSerial = userSerial;
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    @Override
    public boolean process(ItemBase item) {
        if (item.getItemType() == 5) {
            WidgetItem widgetItem = (WidgetItem) item;
            // packageName must not be null, because equals is called on it. Only reserved widgets
            // whose provider is in the package qualify.
            if (widgetItem.isReserved() && widgetItem.getComponentName() != null &&
                    packageName.equals(widgetItem.getComponentName().getPackageName())) {

                // bindWidget runs before the parent check. So the reserved flag is cleared and an
                // id may be bound even when the parent is not type 1 and no replacement is placed.
                if (bindWidget(widgetItem) && item.getParent() != null && item.getParent().getItemType() == 1) {
                    // This widget is not reserved and can actually be created. Recreate it in the model so it
                    // can be added to the surface.
                    ItemBase parentItem = item.getParent();

                    // Remove the reserved widget before adding the new one.
                    getModel().dropItem(item, parentItem);
                    // The drop is committed and announced before the replacement is placed, so the
                    // panel notifies its listeners twice.
                    getModel().commit();
                    GridPanel gridPanel = (GridPanel) parentItem;
                    gridPanel.notifyListeners();

                    // The replacement copies the newly bound id, the component, the span and the
                    // cell, so it takes the old item's slot.
                    WidgetItem.WidgetItemBuilder builder = new WidgetItem.WidgetItemBuilder(widgetItem.getAppWidgetId(),
                                    widgetItem.getComponentName())
                                    .withSpanX(widgetItem.getSpanX())
                                    .withSpanY(widgetItem.getSpanY())
                                    .withCellX(widgetItem.getCellX())
                                    .withCellY(widgetItem.getCellY());

                    builder.withProfileId(widgetItem.getProfileId());

                    WidgetItem newWidgetItem = builder.build();
                    getModel().placeItem(newWidgetItem, parentItem);
                    getModel().commit();
                    gridPanel.notifyListeners();
                    // Logged only after a successful bind and replacement.
                    Logger.infoMessage("Binding widget from promise widget " + widgetItem.getComponentName());
                }
            }
        }

        return false;
    }

    /**
     * Allocates an id and binds it for the profile's user through bindAppWidgetIdIfAllowed, which
     * fails rather than prompting when binding is not permitted. The reserved flag is cleared
     * only when the bind succeeds, so a widget that could not be bound stays reserved.
     */
    private boolean bindWidget(WidgetItem widgetItem) {
        WidgetIdAllocator allocator = LauncherApplication.getInstance().getWidgetIdAllocator();
        int appWidgetId = allocator.allocateAppWidgetId();

        UserManager userManager = (UserManager) LauncherApplication.getContext().getSystemService(Context.USER_SERVICE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(LauncherApplication.getContext());

        if (appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, userManager.getUserForSerialNumber(widgetItem.getProfileId()), widgetItem.getComponentName(), null)) {
            widgetItem.setReserved(false);
            widgetItem.setAppWidgetId(appWidgetId);
            widgetItem.setRefresher(new ViewableCleanup(widgetItem));
            // The old view is cleared so that a fresh one is built for the bound id.
            widgetItem.containerView = null;
            return true;
        } else {
            // On failure the allocated id is released so it is not held.
            allocator.deleteAppWidgetId(appWidgetId);
        }
        return false;
    }
}
