/*
 * Turns a keyboard shortcut that launches an application into a two-line list item and binds that
 * item to a row view. createItem takes one of two paths. When the entry carries a user serial
 * number, it maps the number to a UserHandle, resolves the intent through LauncherApps and takes
 * the label and icon from the LauncherActivityInfo. Otherwise it resolves the binding through the
 * package manager and calls the overridable loadLabel and loadIcon hooks. The label reaches
 * bindView in the item's extras under "nameText", and the icon travels in the item itself.
 */
package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.Logger;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.keyboard.list.ShortcutItemLayout;
import com.garrobex.shortcuts.util.IconUtils;
import com.garrobex.shortcuts.util.ShortcutIntents;

import java.util.HashMap;

/**
 * Shared functionality for renderers which render applications: either installed applications or resolved
 * applications.
 */
public class AppRenderer extends BaseRenderer {
    public AppRenderer(int labelResId) {
        super(labelResId);
    }

    /**
     * Hook for subclasses. The default wraps the bitmap that IconUtils builds from the resolved
     * info. It is reached only on the package-manager path, never for entries with a user serial
     * number.
     */
    protected Drawable loadIcon(Context context, ShortcutEntry shortcut, ResolveInfo ri) {
        return new BitmapDrawable(context.getResources(), IconUtils.getAppIcon(context, ri));
    }

    @Override
    public ShortcutItemLayout getLayoutType() {
        return ShortcutItemLayout.TWO_LINE;
    }

    @Override
    public ShortcutItem createItem(Context context, ShortcutEntry shortcut) {
        if (context == null || shortcut == null) {
            Logger.errorMessage("bad params: " + context + ", " + shortcut);
            return null;
        }

        HashMap<String, String> extras = new HashMap<>();
        // -1 marks an entry with no user serial number. Any other value is looked up as a user on
        // the device.
        if (shortcut.userSerialNumber != -1) {
            LauncherApps la = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);

            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            UserHandle handle = um.getUserForSerialNumber(shortcut.userSerialNumber);
            // An unknown serial number yields no item; it does not fall back to the
            // package-manager path.
            if (handle == null) {
                Logger.warnMessage("No user for serial#: " + shortcut.userSerialNumber);
                return null;
            }

            LauncherActivityInfo lai = la.resolveActivity(shortcut.intent, handle);
            // A null resolution falls through to the final null return, so the caller gets no
            // item.
            if (lai != null) {
                extras.put("nameText", lai.getLabel().toString());
                Drawable icon = IconUtils.loadIcon(lai);
                return new ShortcutItem(shortcut, extras, icon);
            }
        } else {
            ResolveInfo ri = ShortcutIntents.resolveKeyboardBinding(shortcut, context.getPackageManager());
            if (ri != null) {
                extras.put("nameText", loadLabel(context, shortcut, ri));
                Drawable icon = loadIcon(context, shortcut, ri);
                return new ShortcutItem(shortcut, extras, icon);
            }
        }

        // Reached when resolution fails on either path.
        return null;
    }

    @Override
    public void bindView(View view, Context context, ShortcutItem si) {
        if (si == null) {
            return;
        }

        TextView nameTv = (TextView) view.findViewById(R.id.shortcut_primary_label);

        ImageView iconIv = (ImageView) view.findViewById(R.id.shortcut_icon);
        // empty the secondary label
        TextView labelTv = (TextView) view.findViewById(R.id.shortcut_secondary_label);
        // Hides the second line so a view that was bound to an item with a secondary label does
        // not keep that text.
        labelTv.setText("");
        labelTv.setVisibility(View.GONE);
        nameTv.setText(si.extras.get("nameText"));
        iconIv.setImageDrawable(si.icon);

        ImageView keyBg = (ImageView) view.findViewById(R.id.shortcut_key_background);
        keyBg.setImageResource(R.drawable.assigned_key_background);
        TextView keyTv = (TextView) view.findViewById(R.id.shortcut_key);
        keyTv.setText(String.valueOf(si.shortcut.key));

        // Passes the name text just set, so the keypress description matches the visible label.
        IconUtils.setKeypressDescription(context, view, si.shortcut.keyType, si.shortcut.key, nameTv.getText());
    }

    /**
     * Substitutes the resolved application's display name into the format string taken from the
     * launch-selected-application resource.
     */
    protected String loadLabel(Context context, ShortcutEntry shortcut, ResolveInfo ri) {
        String appName = ri.loadLabel(context.getPackageManager()).toString();
        return String.format(context.getString(R.string.resolver_label_launch_selected_application), appName);
    }
}
