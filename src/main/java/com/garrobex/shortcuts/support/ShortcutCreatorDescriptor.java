package com.garrobex.shortcuts.support;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Drawable;

import com.garrobex.common.LauncherApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the shortcut creator tree held by {@link ShortcutRegistry}: the root (no component),
 * a category or package with its creators, or one creator: an ACTION_CREATE_SHORTCUT activity, or
 * an app shortcut (type "deeplink").
 */
public class ShortcutCreatorDescriptor {
    public final ComponentName component;
    public final String type;
    public final List<ShortcutCreatorDescriptor> creators = new ArrayList<>();

    private final ActivityInfo activityInfo;
    private final ShortcutInfo shortcutInfo;

    ShortcutCreatorDescriptor(ComponentName component, String type, ActivityInfo activityInfo,
                              ShortcutInfo shortcutInfo) {
        this.component = component;
        this.type = type;
        this.activityInfo = activityInfo;
        this.shortcutInfo = shortcutInfo;
    }

    private static PackageManager orDefault(PackageManager pm) {
        return pm != null ? pm : LauncherApplication.getAppContext().getPackageManager();
    }

    public String getLabel(PackageManager pm) {
        if (shortcutInfo != null) {
            return getLabelFromShortcut(shortcutInfo);
        }
        if (activityInfo != null) {
            return activityInfo.loadLabel(orDefault(pm)).toString();
        }
        return "";
    }

    /**
     * The creator's icon; an app shortcut's icon comes from LauncherApps, so pm may be null.
     */
    public Drawable getIcon(PackageManager pm) {
        if (shortcutInfo != null) {
            Context context = LauncherApplication.getAppContext();
            LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            try {
                return launcherApps.getShortcutIconDrawable(shortcutInfo, am.getLauncherLargeIconDensity());
            } catch (SecurityException | IllegalStateException e) {
                return null;
            }
        }
        if (activityInfo != null) {
            return activityInfo.loadIcon(orDefault(pm));
        }
        return null;
    }

    public ShortcutInfo getShortcutInfo() {
        return shortcutInfo;
    }

    /**
     * True for a package node whose package has no activity left to own its shortcuts.
     */
    public boolean isOrphan() {
        return component == null && activityInfo == null && shortcutInfo == null && "package".equals(type);
    }

    /**
     * The short label of the app shortcut, or its long label when it has none.
     */
    public String getLabelFromShortcut(ShortcutInfo info) {
        CharSequence label = info.getShortLabel();
        if (label == null || label.length() == 0) {
            label = info.getLongLabel();
        }
        return label != null ? label.toString() : "";
    }
}
