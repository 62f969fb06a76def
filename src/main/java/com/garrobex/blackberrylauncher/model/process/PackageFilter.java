/*
 * Filter for ItemFilter2 that removes shortcuts launching the given package under the given user
 * serial, and widgets whose provider belongs to that package. With promisedOnly set, only locked
 * shortcuts are removed and widgets are kept.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.Intent;

import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;

/**
 * ItemFilter2 subclass to match shortcuts and widgets from a specific package.
 *
 */
public class PackageFilter extends ItemFilter2 {
    private String packageName;
    /**
     * Defaults to false. setPromisedOnly must be called before the filter runs for the setting to
     * take effect.
     */
    private boolean promisedOnly;
    private long serialNumber;

    public PackageFilter(ItemModelEditor model, String packageName, long serialNumber) {
        super(model);
        this.packageName = packageName;
        this.serialNumber = serialNumber;
    }

    public void setPromisedOnly(boolean value) {
        this.promisedOnly = value;
    }

    @Override
    protected boolean matchesShortcut(Shortcut shortcut) {
        Intent intent = shortcut.getIntent();
        if(intent == null) {
            return false;
        }
        // An explicit package on the intent wins; otherwise the component's package is used. An
        // intent with neither matches nothing.
        String intentPackage = intent.getPackage();
        if(intentPackage == null && intent.getComponent() != null) {
            intentPackage = intent.getComponent().getPackageName();
        }
        // Example: packageName "a.b" with serial 0 matches a shortcut launching a.b for serial 0,
        // but not one for serial 10.
        if(this.packageName != null && intentPackage != null && this.packageName.equals(intentPackage) && shortcut.getUserSerial() == this.serialNumber) {
            if (this.promisedOnly) {
                return shortcut.isLocked();
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected boolean matchesWidget(WidgetItem widget) {
        if(promisedOnly) {
            return false;
        }
        String widgetPackage = null;
        if (widget.getComponentName() != null) {
            widgetPackage = widget.getComponentName().getPackageName();
        }
        // Widgets are matched by package only; their serial number is not checked.
        return widgetPackage != null && widgetPackage.equals(packageName);
    }

}
