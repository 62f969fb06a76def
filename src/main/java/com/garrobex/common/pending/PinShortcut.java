/*
 * Variant of InstallShortcut for pinned shortcuts, sharing its fields, JSON layout and label
 * lookup but producing PinShortcut objects and a different key prefix. Its toLauncherItem skips
 * the resolvability check, so it returns a Shortcut even for an intent no activity handles. It
 * resolves the owning user from the serial extra, stores that UserHandle back into the intent, and
 * passes it to resolveIcon. resolveIcon overlays the target app's icon as a badge on the shortcut
 * icon. The badge comes from the matching launcher activity when the intent names a component, and
 * from the application of the intent's package otherwise.
 */
package com.garrobex.common.pending;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Base64;

import com.garrobex.blackberrylauncher.data.LoadState;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.util.IdGenerator;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.shortcuts.support.IconNormalizer;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only tells lint to treat this class as API 26 code; nothing here checks the running API level.
 */
@TargetApi(26)
public class PinShortcut extends InstallShortcut {

    protected PinShortcut(Intent intent, String label, Bitmap icon, LoadState advanced) {
        super(intent, label, icon, advanced);
    }

    protected PinShortcut(Intent intent, String label, String packageName, String resourceName, LoadState advanced) {
        super(intent, label, packageName, resourceName, advanced);
    }

    /**
     * Returns null when icon or intent is null, or when the package's ApplicationInfo is null.
     * Otherwise it returns the badged icon, or the unchanged icon when no badge was found.
     */
    private Drawable resolveIcon(Intent intent, Drawable icon, Context context, UserHandle userHandle) {
        Drawable badge = null;

        if (icon != null && intent != null) {
            ComponentName cmp = intent.getComponent();
            if (cmp != null) {
                LauncherApps launcherApps = context.getSystemService(LauncherApps.class);

                // Only activities of the component's package for the given user are searched, and
                // the first with an equal ComponentName supplies the badge.
                List<LauncherActivityInfo> activityList = launcherApps.getActivityList(cmp.getPackageName(), userHandle);
                for (LauncherActivityInfo activityInfo : activityList) {
                    if (activityInfo.getComponentName().equals(cmp)) {
                        badge = com.garrobex.shortcuts.util.IconUtils.loadIcon(activityInfo);
                        break;
                    }
                }
            } else {
                PackageManager pm = context.getPackageManager();
                try {
                    // Without a component, the badge falls back to the application icon of the
                    // intent's package. An unknown package only prints a stack trace and leaves
                    // badge null.
                    ApplicationInfo ai = pm.getApplicationInfo(this.intent.getPackage(), 0);
                    if (ai == null) {
                        Logger.errorMessage("ApplicationInfo is null!");
                        return null;
                    }
                    badge = ai.loadIcon(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Both images are normalized before the badge is overlaid, and the result is wrapped
            // back into a drawable.
            if (icon != null && badge != null) {
                icon = com.garrobex.blackberrylauncher.util.IconUtils.bitmapToIconDrawable(
                        IconNormalizer.overlayBadge(
                                IconNormalizer.normalizeIcon(icon, context),
                                IconNormalizer.normalizeIcon(badge, context),
                                context), context);
            }

            return icon;
        }

        return null;
    }

    /**
     * Same null rules as the InstallShortcut factories, but logging goes through Logger.
     */
    public static PinShortcut createFromBitmap(Intent intent, String label, Bitmap icon, LoadState advanced) {
        PinShortcut is = null;

        if (intent != null && icon != null) {
            is = new PinShortcut(intent, label, icon, advanced);
        } else {
            Logger.warnMessage("parameter is null");
        }

        return is;
    }

    public static PinShortcut createFromBitmap(Intent intent, String label, Bitmap icon, LoadState advanced, boolean fromIntent) {
        PinShortcut is = createFromBitmap(intent, label, icon, advanced);
        if (is != null) {
            is.fromIntent = fromIntent;
        }

        return is;
    }

    public static PinShortcut createFromResource(Intent intent, String label, String packageName,
                                                 String resourceName, LoadState advanced) {
        PinShortcut is = null;

        if (intent != null && packageName != null && resourceName != null) {
            is = new PinShortcut(intent, label, packageName, resourceName, advanced);
        } else {
            Logger.warnMessage("parameter is null");
        }

        return is;
    }

    public static PinShortcut createFromResource(Intent intent, String label, String packageName,
                                                 String resourceName, LoadState advanced, boolean fromIntent) {
        PinShortcut is = createFromResource(intent, label, packageName, resourceName, advanced);
        if (is != null) {
            is.fromIntent = fromIntent;
        }

        return is;
    }

    /**
     * Reads the same keys that the inherited toJson writes, so both shortcut types share one
     * stored format.
     */
    public static PinShortcut fromJson(JSONObject json) {
        PinShortcut is = null;

        if (json != null) {
            try {
                String intentStr = json.getString("intent");
                String label = json.optString("name", null);
                String iconStr = json.optString("icon", null);
                String iconPkgName = json.optString("icon_package_name", null);
                String iconResName = json.optString("icon_resource_name", null);
                boolean fromIntent = json.optBoolean("from_intent", false);
                String advancedStr = json.getString("advanced");
                Bitmap icon = null;
                byte[] iconBytes = null;

                if (iconStr != null && ((iconBytes = Base64.decode(iconStr, 0)) != null)) {
                    icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                }

                Intent intent = null;
                try {
                    intent = Intent.parseUri(intentStr, 0);
                } catch (URISyntaxException e) {
                    Logger.warnMessage("invalid intent");
                }

                LoadState loadState = null;
                try {
                    loadState = LoadState.fromIntent(Intent.parseUri(advancedStr, 0));
                } catch (URISyntaxException e) {
                    Logger.warnMessage("invalid advanced");
                }

                if (icon != null) {
                    is = PinShortcut.createFromBitmap(intent, label, icon, loadState, fromIntent);
                } else {
                    is = PinShortcut.createFromResource(intent, label, iconPkgName, iconResName, loadState, fromIntent);
                }
            } catch (JSONException e) {
                Logger.warnMessage("JSON deserialization failed");
            }
        } else {
            Logger.warnMessage("parameter is null");
        }

        return is;
    }

    @Override
    public Shortcut toLauncherItem() {
        Context context = LauncherApplication.getContext();
        Shortcut item = null;

        // Same intent adjustments as the parent.
        if (this.intent.getAction() == null) {
            this.intent.setAction(Intent.ACTION_VIEW);
        } else if (this.intent.getAction().equals(Intent.ACTION_MAIN) && this.intent.getCategories() != null
                && this.intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            this.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }

        String label = resolveLabel();
        boolean hasLabel = this.label != null;
        Drawable icon = null;

        if (this.icon != null) {
            icon = new BitmapDrawable(context.getResources(), this.icon);
        } else {
            try {
                Resources resources = context.getPackageManager().getResourcesForApplication(this.packageName);
                int id = resources.getIdentifier(this.resourceName, null, null);
                icon = resources.getDrawable(id, null);
                icon = com.garrobex.blackberrylauncher.util.IconUtils.drawableToBitmapDrawable(context, icon);
            } catch (Exception ex) {
                Logger.warnMessage("Could not load shortcut icon: " + this.packageName + "/" + this.resourceName);
            }
        }

        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        long currentUserSerial = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
        // The extra, when present, sets the owning user, and the current user is the fallback.
        long userSerial = this.intent.getLongExtra("com.garrobex.shortcuts.EXTRA_USER_SERIAL_NUMBER", currentUserSerial);
        // getUserForSerialNumber returns null for a serial with no matching user, and that value
        // is stored and passed on unchanged.
        UserHandle handle = userManager.getUserForSerialNumber(userSerial);

        // Storing the handle as an extra makes it travel with the shortcut's intent.
        this.intent.putExtra("com.garrobex.shortcuts.EXTRA_USER_HANDLE", handle);

        // Must come after the handle lookup, because the badge search lists activities for that
        // user.
        icon = resolveIcon(this.intent, icon, context, handle);
        item = new Shortcut.Builder().withTitle(label).setIntent(this.intent)
                .withIcon(icon).setUserSerial(userSerial).build();
        item.setEnabled(true);
        item.setSelectable(hasLabel);

        return item;
    }

    @Override
    public String getKey() {
        // Same scheme as the parent's key but with a pinshortcut prefix, so keys of the two types
        // never collide.
        return "pinshortcut:" + this.intent.toUri(0).replace(',', '_') + ":" + IdGenerator.getInstance().nextId();
    }
}
