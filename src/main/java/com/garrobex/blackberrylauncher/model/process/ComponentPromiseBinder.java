/*
 * Applies an app's cache entry to its shortcuts and turns reserved widgets of the same package
 * into bound widgets. An unlocked ACTION_MAIN shortcut with the same component and user serial
 * gets three updates: the cached icon unless it has an override, the cached title unless it is
 * selectable, and a new refresher. A reserved widget from the component's package goes through
 * bindWidget. When that succeeds under a grid panel, the item is dropped from the model and
 * replaced by a fresh WidgetItem built from its fields. canRepeat and process always return false.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.WidgetIdAllocator;
import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.actions.ViewableCleanup;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * "Bind" promise shortcuts and widgets where component matches.
 */
public class ComponentPromiseBinder extends BaseItemProcessor {

    /**
     * The component whose cache entry is applied; for widgets only its package name is compared.
     */
    private ComponentName component;
    private AppCache.AppCacheEntry itemData;
    /**
     * User serial a shortcut must match; the widget branch does not compare it and binds under the
     * widget's own profile id.
     */
    private long userSerial;

    public ComponentPromiseBinder(ItemModelEditor model, ComponentName component, AppCache.AppCacheEntry data, long userSerial) {
        super(model);
        this.component = component;
        this.itemData = data;
        this.userSerial = userSerial;
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    @Override
    public boolean process(ItemBase item) {
        // Type 0 is handled as a Shortcut and type 5 as a WidgetItem; any other type falls through
        // to return false.
        int itemType = item.getItemType();
        if(itemType == 0) {
            Shortcut shortcut = (Shortcut) item;
            // Locked shortcuts and those without an intent or action are skipped; the action must
            // equal ACTION_MAIN exactly.
            if(!shortcut.isLocked() && shortcut.getIntent() != null && shortcut.getIntent().getAction() != null && shortcut.getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                // Both the explicit component and the user serial must match, so the same app
                // under another profile keeps its old values.
                if (shortcut.getIntent().getComponent() != null && shortcut.getIntent().getComponent().equals(component) && shortcut.getUserSerial() == userSerial) {
                    // first update the values found in app cache
                    if (!shortcut.hasIconOverride()) {
                        shortcut.setIcon(itemData.getIcon());

                        // update the icon override with any icon provided in icon manager.
                        Drawable iconOverride = IconManager.getInstance().getIcon(component, shortcut.getUserSerial());
                        // Only a BitmapDrawable is rebuilt through IconUtils for the current
                        // activity; any other drawable, or null, is stored as returned.
                        if (iconOverride != null && iconOverride instanceof BitmapDrawable) {
                            iconOverride = IconUtils.bitmapToIconDrawable(((BitmapDrawable) iconOverride).getBitmap(), LauncherApplication.getInstance().getCurrentActivity());
                        }

                        shortcut.setIconOverride(iconOverride);
                    }

                    if (!shortcut.isSelectable()) {
                        shortcut.setTitle(itemData.getTitle());
                    }

                    // recreate the refresher to update bound values
                    shortcut.setRefresher(new ViewableCleanup(shortcut));
                }
            }
        }
        else if (itemType == 5) {
            WidgetItem widgetItem = (WidgetItem) item;
            if(widgetItem.isReserved()) {
                Logger.infoMessage("Binding widget from promise widget");

                // Matching is by package name alone, so a reserved widget of any provider class in
                // the installed package is bound.
                if (widgetItem.getComponentName() != null && component.getPackageName().equals(widgetItem.getComponentName().getPackageName())) {

                    // bindWidget runs before the parent check, so a widget whose parent is not a
                    // type-1 panel is still bound and unreserved in place but is not recreated.
                    if (bindWidget(widgetItem) && item.getParent() != null && item.getParent().getItemType() == 1) {
                        // This widget is not reserved and can actually be created. Recreate it in the model so it
                        // can be added to the surface.
                        ItemBase parentItem = item.getParent();

                        // Remove the reserved widget before adding the new one.
                        getModel().dropItem(item, parentItem);
                        // The drop is committed and the panel notified before the replacement is
                        // built, so each bound widget costs two commits and two notifications.
                        getModel().commit();
                        GridPanel gridPanel = (GridPanel) parentItem;
                        gridPanel.notifyListeners();

                        // getAppWidgetId() is read after bindWidget, so the new item carries the
                        // freshly allocated id together with the old spans and cells.
                        WidgetItem.WidgetItemBuilder builder = new WidgetItem.WidgetItemBuilder(widgetItem.getAppWidgetId(), widgetItem.getComponentName()).withSpanX(widgetItem.getSpanX()).withSpanY(widgetItem.getSpanY()).withCellX(widgetItem.getCellX()).withCellY(widgetItem.getCellY());
                        builder.withProfileId(widgetItem.getProfileId());
                        WidgetItem newWidgetItem = builder.build();
                        getModel().placeItem(newWidgetItem, parentItem);
                        getModel().commit();
                        gridPanel.notifyListeners();
                    }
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
            widgetItem.containerView = null;
            return true;
        }
        else {
            // A failed bind gives the allocated id back so it does not stay allocated.
            allocator.deleteAppWidgetId(appWidgetId);
        }
        return false;
    }
}
