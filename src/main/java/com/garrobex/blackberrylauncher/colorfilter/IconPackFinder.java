/*
 * Finds installed icon packs by asking the package manager for activities that handle known theme
 * actions, then for MAIN activities with known theme categories. findIconPack checks a single
 * package and wraps the first matching activity in an IconPack. listIconPacks collects matches
 * from all packages into a map. A candidate is kept only when AppFilterParser reports an appfilter
 * for it; entries from this launcher's own package also require a BlackBerry device or an active
 * subscription.
 */
package com.garrobex.blackberrylauncher.colorfilter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.SubscriptionManager;
import com.garrobex.common.LauncherApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IconPackFinder
{
    /**
     * Checked in array order; in findThemeIconPackActivity the first action with a match decides
     * the result.
     */
    public final static String themeActions[] = {
        "org.adw.launcher.THEMES",
        "com.gau.go.launcherex.theme",
        "org.adw.launcher.icons.ACTION_PICK_ICON",
        "com.garrobex.blackberrylauncher.THEME"
    };

    public final static String themeCategories[] = {
        "com.fede.launcher.THEME_ICONPACK",
        "com.anddoes.launcher.THEME",
        "com.teslacoilsw.launcher.THEME",
        "com.garrobex.blackberrylauncher.THEME",
        Intent.CATEGORY_INFO
    };

    private static IconPack.ActivityEntry findThemeIconPackActivity(Context context, String packageName)
    {
        Intent intent = new Intent();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities;

        intent.setPackage(packageName);

        // Actions are tried before any category, and the first activity returned for the first
        // matching action is used, so an action match always takes priority over a category match.
        for (String action : themeActions) {
            intent.setAction(action);
            activities = pm.queryIntentActivities(intent, 0);
            if (activities != null && activities.size() > 0) {
                ResolveInfo ri = activities.get(0);
                return new IconPack.ActivityEntry(packageName,
                        ri.activityInfo.name,
                        ri.loadLabel(pm),
                        0);
            }
        }

        intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);

        for (String category : themeCategories) {
            // Each category is added alone and removed after its query, so a match needs MAIN plus
            // exactly that one category.
            intent.addCategory(category);
            activities = pm.queryIntentActivities(intent, 0);
            if (activities != null && activities.size() > 0) {
                ResolveInfo ri = activities.get(0);
                return new IconPack.ActivityEntry(packageName,
                        ri.activityInfo.name,
                        ri.loadLabel(pm),
                        0);
            }
            intent.removeCategory(category);
        }

        return null;
    }

    public static IconPack findIconPack(Context context,
                                           String packageName)
    {
        IconPack.ActivityEntry activity = findThemeIconPackActivity(context, packageName);

        if (activity == null) {
            return null;
        } else if (!AppFilterParser.hasAppFilter(context.getPackageManager(), activity.packageName)) {
            return null;
        } else {
            return new IconPack(activity);
        }
    }

    public static Map<String, IconPack> listIconPacks(Context context)
    {
        List<IconPack.ActivityEntry> activities = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list;
        SubscriptionManager subscriptionManager =
                SubscriptionManager.getInstance();

        // The intent names no package, so each query covers every installed package.
        Intent intent = new Intent();

        // Query by actions first
        for (String action : themeActions) {
            intent.setAction(action);
            list = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo ri : list) {
                activities.add(new IconPack.ActivityEntry(ri.activityInfo.packageName,
                        ri.activityInfo.name,
                        ri.loadLabel(pm),
                        0));
            }
        }

        intent = new Intent(Intent.ACTION_MAIN);

        // Then by category
        for (String category : themeCategories) {
            intent.addCategory(category);
            list = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo ri : list) {
                activities.add(new IconPack.ActivityEntry(ri.activityInfo.packageName,
                        ri.activityInfo.name,
                        ri.loadLabel(pm),
                        0));
            }
            intent.removeCategory(category);
        }

        Map<String, IconPack> iconPacks = new HashMap<>();

        // A package that matches several actions or categories is added once per match, and
        // map.put keeps the last entry under a given key. Category matches are added after action
        // matches, so a later match decides which activity the stored IconPack holds.
        for (IconPack.ActivityEntry activity : activities) {
            if (activity.packageName.equals(LauncherApplication.getInstance().getPackageName())) {
                if (AppFilterParser.hasIconPackAppFilter(
                        pm, activity.packageName, activity.activityName)) {
                    if (LauncherUtils.isBlackBerryBrand() ||
                        LauncherUtils.isBbb100Device() ||
                        subscriptionManager.isSubscribed()) {
                        // This launcher's own packs are keyed by activity name, so several of them
                        // can be listed side by side; packs from other packages are keyed by
                        // package name.
                        iconPacks.put(String.valueOf(activity.activityName), new IconPack(activity));
                    }
                }
            } else {
                if (AppFilterParser.hasAppFilter(pm, activity.packageName)) {
                    iconPacks.put(String.valueOf(activity.packageName), new IconPack(activity));
                }
            }
        }
        return iconPacks;
    }
}
