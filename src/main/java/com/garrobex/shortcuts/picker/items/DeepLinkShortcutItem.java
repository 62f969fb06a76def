/*
 * Picker entry for a creator descriptor whose shortcut is launched through DeepLinkShortcutTarget.
 * createIntent returns a non-null intent only when the descriptor type is "deeplink" and the
 * device is at least API 25. The result is a shortcut-creation intent built by ShortcutIntents.
 * Its launch intent points at DeepLinkShortcutTarget and carries the shortcut's id, owner serial
 * number, package, type and label, and the original shortcut intent is nested under an extra.
 */
package com.garrobex.shortcuts.picker.items;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.items.DeepShortcut;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.support.ShortcutCreatorDescriptor;
import com.garrobex.shortcuts.target.DeepLinkShortcutTarget;
import com.garrobex.shortcuts.util.ShortcutIntents;

public class DeepLinkShortcutItem extends PickerItem implements IntentProvider {
    private final ShortcutCreatorDescriptor descriptor;
    private final Bundle extras;

    public DeepLinkShortcutItem(Context context, ShortcutCreatorDescriptor descriptor) {
        this(context, descriptor, null);
    }

    public DeepLinkShortcutItem(Context context, ShortcutCreatorDescriptor descriptor, Bundle extras) {
        super(context, ItemType.DeepLinkShortcutCreator);
        this.descriptor = descriptor;
        this.extras = extras;
    }

    /**
     * Builds a DeepShortcut from the descriptor's ShortcutInfo, copies identifying fields from its
     * intent into a new launch intent, and wraps that with the scaled icon and title. Requires
     * getDefaultIcon to return a BitmapDrawable and the shortcut intent to have a component,
     * otherwise the cast or the getPackageName call throws.
     */
    private Intent createDeepLinkIntent() {
        Intent result;
        final UserManager manager =
                (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        final PackageManager packageManager = LauncherApplication.getAppContext().getPackageManager();

        Drawable shortcutIcon = descriptor.getIcon(null);

        final Shortcut shortcut = new DeepShortcut.DeepShortcutBuilder()
                .withShortcut(descriptor.getShortcutInfo())
                .withDeepIcon(shortcutIcon)
                .withDeepTitle(descriptor.getLabel(packageManager))
                .withShortcut(descriptor.getShortcutInfo())
                .buildDeepShortcut();

        final Intent shortcutIntent = shortcut.getIntent();

        final Bitmap iconBmp = ((BitmapDrawable) shortcut.getDefaultIcon()).getBitmap();
        // The disabled message may be null; it is then stored as a null string extra rather than
        // left out.
        CharSequence disabledMessage = descriptor.getShortcutInfo().getDisabledMessage();

        final Intent shortcutLaunchIntent = new Intent()
                .setClassName("com.garrobex.blackberrylauncher",
                        DeepLinkShortcutTarget.class.getName());

        shortcutLaunchIntent.putExtra("com.garrobex.shortcuts.EXTRA_DISABLED_MESSAGE",
                disabledMessage != null ? disabledMessage.toString() : null);

        shortcutLaunchIntent.putExtra("shortcut_id",
                shortcutIntent.getStringExtra("shortcut_id"));
        // The owning profile is stored as UserManager's serial number for the ShortcutInfo's user
        // handle.
        shortcutLaunchIntent.putExtra("com.garrobex.shortcuts.EXTRA_USER_SERIAL_NUMBER",
                manager.getSerialNumberForUser(descriptor.getShortcutInfo().getUserHandle()));
        shortcutLaunchIntent.putExtra("com.garrobex.shortcuts.EXTRA_APP_COMPONENT_NAME",
                shortcutIntent.getComponent().getPackageName());
        shortcutLaunchIntent.putExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE",
                ShortcutType.THIRD_PARTY.name());
        shortcutLaunchIntent.putExtra("com.garrobex.shortcuts.EXTRA_APP_LABEL", shortcut.getTitle());

        // The UserHandle itself goes on the original shortcut intent, which is nested into the
        // result below, so it travels inside that inner intent rather than on the launch intent.
        shortcutIntent.putExtra("com.garrobex.shortcuts.EXTRA_USER_HANDLE",
                descriptor.getShortcutInfo().getUserHandle());

        result = ShortcutIntents.createShortcutWithBitmap(shortcutLaunchIntent,
                shortcut.getTitle(),
                IconUtils.scaleToShortcutSize(LauncherApplication.getAppContext(), iconBmp));
        // The flag and the nested intent are set on the intent ShortcutIntents returns, not on
        // shortcutLaunchIntent.
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        result.putExtra("com.garrobex.shortcuts.kpb.INTENT", shortcutIntent);

        return result;
    }

    @Override
    public String getLabel() {
        return descriptor.getLabel(context.getPackageManager());
    }

    @Override
    public Drawable getIcon() {
        return descriptor.getIcon(context.getPackageManager());
    }

    @Override
    public Intent createIntent() {
        // If we're in an environment where we need to re-wrap the ShortcutInfo, then do so.
        Intent result = null;
        // For any other type, or below API 25, the method returns null, so callers must handle a
        // null intent.
        if (descriptor.type.equals("deeplink") &&
                LauncherUtils.atLeastApi25) {
            result = createDeepLinkIntent();
            if (extras != null && !extras.isEmpty()) {
                // Extras are merged last, so any key they share with those set in
                // createDeepLinkIntent replaces that value.
                result.putExtras(extras);
            }
        }
        return result;
    }
}
