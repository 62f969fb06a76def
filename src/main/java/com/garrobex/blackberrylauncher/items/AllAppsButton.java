/*
 * Launcher item for the all-apps button: a fixed 1x1 item titled from a string resource, drawn
 * with a NullTransform label renderer, marked not persistable, and reporting item type 999. It can
 * be created only through its nested builder.
 */
package com.garrobex.blackberrylauncher.items;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.items.actions.NullTransform;
import com.garrobex.common.LauncherApplication;

public class AllAppsButton extends LauncherItem {
    private AllAppsButton(AllAppsButtonBuilder b) {
        super(b);
        // Stored on the item itself, so getProperty finds it here before it looks at any ancestor.
        setProperty("persistable", false);

        setLabelRenderer(new NullTransform());
        setTitle(LauncherApplication.getContext().getResources().getString(R.string.all_apps_button_label));
        setSpanX(1);
        setSpanY(1);
    }

    @Override
    public int getItemType() {
        return 999;
    }

    public static class AllAppsButtonBuilder
            extends LauncherItem.LauncherItemBuilder<AllAppsButtonBuilder> {
        public AllAppsButton build() {
            return new AllAppsButton(this);
        }
    }
}
