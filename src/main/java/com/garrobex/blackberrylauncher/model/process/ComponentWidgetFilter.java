package com.garrobex.blackberrylauncher.model.process;

import android.content.ComponentName;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.actions.ViewableCleanup;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;

/**
 * Custom ItemFilter2 implementation that deletes widgets matching the supplied
 * component name and serial number.  Also resets shortcuts that refer to a
 * widget which is missing or being removed.
 *
 */
public class ComponentWidgetFilter extends ItemFilter2 {
    private final long serialNumber;
    private final ComponentName component;

    public ComponentWidgetFilter(ItemModelEditor model, ComponentName component, long serialNumber) {
        super(model);
        this.component = component;
        this.serialNumber = serialNumber;
    }

    /**
     * Searches the widgets popup panel for a widget with this app widget id. Returns true only
     * when one is found and does not match this filter. Not found returns false.
     */
    private boolean isWidgetOrphan(long id) {
        GridPanel panel = LayoutManager.getInstance().getWidgetsPopupPanel();
        for (LauncherItem child : panel) {
            if(child.getItemType() == 5) { // widget
                WidgetItem widget = (WidgetItem) child;
                if(widget.getAppWidgetId() == id) {
                    return !matchesWidget(widget);
                }
            }
        }
        return false;
    }

    @Override
    protected boolean matchesShortcut(Shortcut shortcut) {
        // A shortcut's popup widget id is the app widget id it refers to. When that widget is
        // missing or being removed, the shortcut is reset. Shortcuts themselves are never removed.
        if(!isWidgetOrphan(shortcut.getPopupWidgetId())) {
            shortcut.setPopupWidgetId(0);
            shortcut.setRefresher(new ViewableCleanup(shortcut));
        }
        return false;
    }

    @Override
    protected boolean matchesWidget(WidgetItem widget) {
        // Reserved widgets never match.
        return !widget.isReserved() && widget.getComponentName().equals(component) && widget.getProfileId() == serialNumber;
    }
}
