package com.garrobex.blackberrylauncher.colorfilter;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.blackberrylauncher.data.EmptyDataListener;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.data.WidgetProviderCatalog;
import com.garrobex.blackberrylauncher.events.IconPackChangedEvent;
import com.garrobex.blackberrylauncher.events.RefreshRequestEvent;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out app icons, themed by the icon pack chosen in the settings
 * (LauncherPreferences.getIconProviderPackage) when there is one. Icons are cached per component
 * and user, and per launcher item for items with icons of their own.
 */
public class IconManager extends EmptyDataListener {
    /**
     * The launcher's own package, the id of its built-in packs and of "no pack".
     */
    public static final String PACKAGE_NAME = "com.garrobex.blackberrylauncher";

    private static IconManager instance;

    private IconPack iconPack;
    private String iconPackId;
    private final HashMap<String, Drawable> componentIcons = new HashMap<>();
    private final HashMap<Long, Drawable> itemIcons = new HashMap<>();

    private IconManager() {
        LauncherApplication.getEventBus().register(this);
    }

    public static synchronized IconManager getInstance() {
        if (instance == null) {
            instance = new IconManager();
        }
        return instance;
    }

    /**
     * Every installed icon pack the user may choose.
     */
    public List<IconPack> getIconPacks() {
        return new ArrayList<>(IconPackFinder.listIconPacks(LauncherApplication.getAppContext()).values());
    }

    /**
     * The pack listed under the id (an activity name for built-in packs, a package name for others),
     * or the first pack of that package; null when there is none.
     */
    public IconPack getIconPack(String id) {
        if (id == null) {
            return null;
        }
        Map<String, IconPack> packs = IconPackFinder.listIconPacks(LauncherApplication.getAppContext());
        IconPack pack = packs.get(id);
        if (pack == null) {
            for (IconPack p : packs.values()) {
                if (p.getInfo() != null && id.equals(p.getInfo().packageName)) {
                    return p;
                }
            }
        }
        return pack;
    }

    /**
     * The icon of the activity for that user, from the pack when the pack has one, otherwise the
     * app's own icon put on the pack's layers. Null when the activity is not found.
     */
    public synchronized Drawable getIcon(ComponentName component, long userSerial) {
        if (component == null) {
            return null;
        }
        String key = component.flattenToString() + "#" + userSerial;
        Drawable icon = componentIcons.get(key);
        if (icon != null) {
            return icon;
        }

        IconPack pack = getCurrentPack();
        if (pack != null) {
            icon = pack.getIcon(component, userSerial);
        }
        if (icon == null) {
            Drawable appIcon = loadAppIcon(component, userSerial);
            if (appIcon != null) {
                icon = getBadgedIcon(appIcon);
            }
        }
        if (icon != null) {
            componentIcons.put(key, icon);
        }
        return icon;
    }

    /**
     * The all-apps button: the pack's drawer icon, or the launcher's own.
     */
    public Drawable getDefaultIcon() {
        IconPack pack = getCurrentPack();
        Drawable icon = pack == null ? null : pack.getAppDrawerIcon();
        if (icon == null) {
            icon = LauncherApplication.getAppContext().getDrawable(R.drawable.ic_all_apps);
        }
        return icon;
    }

    /**
     * The themed icon of a launcher item, made from its own icon on first use.
     */
    public synchronized Drawable getCachedIcon(long id, Drawable icon) {
        Drawable cached = itemIcons.get(id);
        if (cached == null && icon != null) {
            cached = getBadgedIcon(icon);
            itemIcons.put(id, cached);
        }
        return cached;
    }

    public synchronized void removeCachedIcon(long id) {
        itemIcons.remove(id);
    }

    /**
     * The drawable on the pack's back, mask and upon layers; unchanged without a pack.
     */
    public Drawable getBadgedIcon(Drawable drawable) {
        IconPack pack = getCurrentPack();
        if (pack == null || drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0) {
            return drawable;
        }
        Drawable composed = pack.composeDrawable(drawable);
        return composed != null ? composed : drawable;
    }

    /**
     * Drops every cached icon, so the next requests render again (e.g. a calendar icon on a new
     * day), and has the models refresh.
     */
    public void invalidateIcons() {
        synchronized (this) {
            componentIcons.clear();
            itemIcons.clear();
        }
        RefreshRequestEvent.post();
    }

    /**
     * Picks the pack again from the settings; a built-in pack the user may no longer use falls
     * away here. The icons are rendered again when the pack changed or when forced.
     */
    public void reapplyBbIconPack(boolean force) {
        IconPack previous;
        synchronized (this) {
            previous = iconPack;
            iconPack = null;
            iconPackId = null;
        }
        if (force || previous != getCurrentPack()) {
            invalidateIcons();
        }
    }

    public void onEventAsync(IconPackChangedEvent event) {
        reapplyBbIconPack(true);
    }

    @Override
    public void onCachesLoaded(AppCache appCache, WidgetProviderCatalog widgetCache) {
        getCurrentPack();
    }

    @Override
    public void onPackageChanged(AppCache appCache, WidgetProviderCatalog widgetCache, String packageName) {
        dropPackage(packageName);
    }

    @Override
    public void onPackageUserChanged(AppCache appCache, WidgetProviderCatalog widgetCache, String packageName,
                                     long userSerial) {
        dropPackage(packageName);
    }

    @Override
    public void onPackageRemoved(AppCache appCache, WidgetProviderCatalog widgetCache, String packageName,
                                 long serialNumber) {
        dropPackage(packageName);
    }

    /**
     * Forgets the cached icons of a package; when it is the pack itself, the pack is read again.
     */
    private synchronized void dropPackage(String packageName) {
        if (iconPack != null && iconPack.getInfo() != null && iconPack.getInfo().packageName.equals(packageName)) {
            iconPack.unload();
            iconPack = null;
            iconPackId = null;
            componentIcons.clear();
            itemIcons.clear();
            return;
        }
        String prefix = packageName + "/";
        componentIcons.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * The pack named in the settings, loaded once; null for the launcher's default look or when
     * the pack can't be had.
     */
    private synchronized IconPack getCurrentPack() {
        Context context = LauncherApplication.getAppContext();
        String id = LauncherPreferences.getInstance(context).getIconProviderPackage();
        if (id == null || PACKAGE_NAME.equals(id)) {
            iconPack = null;
            iconPackId = id;
            return null;
        }
        if (!id.equals(iconPackId)) {
            iconPackId = id;
            iconPack = getIconPack(id);
            if (iconPack != null && !iconPack.load()) {
                Logger.warnMessage("Unable to load icon pack " + id);
                iconPack = null;
            }
        }
        return iconPack;
    }

    private Drawable loadAppIcon(ComponentName component, long userSerial) {
        Context context = LauncherApplication.getAppContext();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        UserHandle user = userManager.getUserForSerialNumber(userSerial);
        if (user == null) {
            return null;
        }
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        try {
            for (LauncherActivityInfo info : launcherApps.getActivityList(component.getPackageName(), user)) {
                if (component.equals(info.getComponentName())) {
                    return info.getBadgedIcon(0);
                }
            }
        } catch (SecurityException e) {
            Logger.warnMessage("No icon for " + component + ": " + e.getMessage());
        }
        return null;
    }
}
