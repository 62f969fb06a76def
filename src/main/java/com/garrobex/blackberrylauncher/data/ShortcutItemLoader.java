/*
 * Builds the grid of shortcut choices for the shortcut panel from the shortcut registry and posts
 * it as an ItemInfoUpdatedEvent whenever caches load or packages, users or shortcuts change. Most
 * callbacks follow one path: optionally refresh ShortcutComponentManager, update the registry for
 * the affected package or user, then call buildItems and post the result. buildItems starts with a
 * quick-actions header when the registry root has children, then fills the list either from the
 * registry's creator tree (mode 0) or from the device's launcher activities plus the launcher's
 * own deep links (mode 1). Every item carries the serial of the process user captured at
 * construction.
 */
package com.garrobex.blackberrylauncher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.events.ItemInfoUpdatedEvent;
import com.garrobex.blackberrylauncher.items.AppShortcut;
import com.garrobex.blackberrylauncher.items.DeepShortcut;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.ShortcutItem;
import com.garrobex.blackberrylauncher.items.actions.NoOpListRemover;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.conditions.ShortcutComponentManager;
import com.garrobex.shortcuts.support.ShortcutCreatorDescriptor;
import com.garrobex.shortcuts.support.ShortcutCreatorFilter;
import com.garrobex.shortcuts.support.ShortcutPinner;
import com.garrobex.shortcuts.support.ShortcutRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Class that implements data loading for the shortcuts panel
 */
public class ShortcutItemLoader extends EmptyDataListener {
    private final Context context;
    private final ShortcutRegistry shortcutManager;
    private final PackageManager packageManager;
    private final String quickActionsTitle;
    /**
     * Serial of the user this process runs as, read once; every built item is stamped with it and
     * onPackagesUnavailable reloads only this user.
     */
    private final long userSerial;
    /**
     * Chooses how buildItems lists creators: 1 when LauncherUtils.atLeastApi25 holds at
     * construction, selecting addActivityShortcuts, otherwise 0 for addCreatorShortcuts.
     */
    private final int mode;

    public ShortcutItemLoader() {
        context = LauncherApplication.getAppContext();
        shortcutManager = LauncherApplication.getInstance().shortcutRegistry;
        packageManager = context.getPackageManager();
        quickActionsTitle = context.getString(R.string.string_available_items_tab_quick_actions);
        userSerial = ((UserManager)context.getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(Process.myUserHandle());

        if (LauncherUtils.atLeastApi25) {
            mode = 1;
        } else {
            mode = 0;
        }
    }

    /**
     * Groups shortcuts per launcher activity of the process user and per launcher deep-link
     * category, then appends the groups to result in alphabetical order of their lowercased
     * titles. launcherInfo is the registry root; when it is null nothing is added. Each group
     * begins with a ShortcutItem header whose CREATE_SHORTCUT intent targets the group's
     * component.
     */
    private void addActivityShortcuts(ArrayList<LauncherItem> result, ShortcutCreatorDescriptor launcherInfo) {
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // A null package asks LauncherApps for the launchable activities of every package for this
        // user.
        List<LauncherActivityInfo> launcherActivities = launcherApps.getActivityList(null, Process.myUserHandle());
        // Keyed by lowercased title so the final loop emits groups alphabetically; a later group
        // whose lowercased title equals an earlier key, e.g. two activities both labelled Mail,
        // replaces the earlier group.
        TreeMap<String, ArrayList<LauncherItem>> shortcuts = new TreeMap<>();

        ShortcutPinner pinner =  ShortcutPinner.getInstance();

        if (launcherInfo != null) {

            for (LauncherActivityInfo launcherActivityInfo : launcherActivities) {

                ComponentName activityComponent = launcherActivityInfo.getComponentName();

                if (activityComponent != null) {
                    // Looks the descriptor up by the activity's package with no filter; an
                    // activity whose package has no descriptor adds no group.
                    ShortcutCreatorDescriptor activity = shortcutManager.getDescriptor(pinner.getPackageName(activityComponent), null);
                    if (activity != null) {
                        ArrayList<LauncherItem> options = new ArrayList<>();

                        Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
                        intent.setComponent(activity.component);

                        options.add((new ShortcutItem.ShortcutItemBuilder())
                                .withTitle(launcherActivityInfo.getLabel().toString())
                                .setUserSerial(userSerial)
                                .setIntent(intent)
                                .build());

                        // The list is stored before its children are added; they still land in the
                        // group because the map holds this same list object.
                        shortcuts.put(launcherActivityInfo.getLabel().toString().toLowerCase(), options);

                        for (ShortcutCreatorDescriptor shortcut : activity.creators) {
                            // Only creators backed by a ShortcutInfo are listed here; plain
                            // creator activities appear only in mode 0.
                            if (LauncherUtils.atLeastApi25 && shortcut.getShortcutInfo() != null) {
                                options.add((new DeepShortcut.DeepShortcutBuilder())
                                        .withTitle(shortcut.getLabel(packageManager))
                                        .withIcon(shortcut.getIcon(packageManager))
                                        .setUserSerial(userSerial)
                                        .setShortcutInfo(shortcut.getShortcutInfo())
                                        .build());
                            }
                        }
                    }
                }
            }


            // Restricts the launcher's own descriptor to the deeplink group, so only its deep-link
            // categories are merged into the same alphabetical map.
            ShortcutCreatorFilter launcherFilter = new ShortcutCreatorFilter();
            launcherFilter.addGroups("deeplink");

            /* Now add any deep links managed directly by the Launcher */
            ShortcutCreatorDescriptor launcherDeepLinks = shortcutManager.getDescriptor(launcherInfo.component, launcherFilter);
            if (launcherDeepLinks != null) {
                for (ShortcutCreatorDescriptor category : launcherDeepLinks.creators) {
                    // Empty categories are skipped, so a header never appears without options.
                    if (category.creators.size() > 0) {

                        ArrayList<LauncherItem> options = new ArrayList<>();

                        Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
                        intent.setComponent(category.component);

                        options.add((new ShortcutItem.ShortcutItemBuilder())
                                .withTitle(category.getLabel(packageManager))
                                .setUserSerial(userSerial)
                                .setIntent(intent)
                                .build());

                        // Uses the header's label, lowercased, so deep-link categories sort among
                        // app groups; a category whose label matches an app group's key replaces
                        // that group.
                        shortcuts.put(category.getLabel(LauncherApplication.getAppContext().getPackageManager()).toLowerCase(), options);

                        for (ShortcutCreatorDescriptor descriptor : category.creators) {
                            Intent option = new Intent("android.intent.action.CREATE_SHORTCUT");
                            option.setComponent(descriptor.component);

                            options.add(new AppShortcut.AppShortcutBuilder()
                                    .withTitle(descriptor.getLabel(packageManager))
                                    .withIcon(descriptor.getIcon(packageManager))
                                    .setUserSerial(userSerial)
                                    .setIntent(option)
                                    .build());
                        }
                    }
                }
            }
        }

        // Flattens the groups in key order, each header followed by its options.
        for(String key : shortcuts.keySet()) {
            result.addAll(shortcuts.get(key));
        }
    }


    /**
     * Rebuilds the whole panel from the registry's current state and posts it; nothing is kept
     * between builds.
     */
    private void publishShortcuts() {
        GridPanel panel = buildItems();
        ItemInfoUpdatedEvent.post(panel);
    }

    /**
     * Walks the registry root's direct children in registry order without sorting. A child with no
     * creators becomes one AppShortcut; a child with creators becomes a header followed by one
     * item per creator, a DeepShortcut when LauncherUtils.atLeastApi25 holds and it has a
     * ShortcutInfo, otherwise an AppShortcut whose CREATE_SHORTCUT intent targets that creator's
     * component.
     */
    private void addCreatorShortcuts(ArrayList<LauncherItem> result, ShortcutCreatorDescriptor launcherInfo) {
        if (launcherInfo != null) {
            for (ShortcutCreatorDescriptor descriptor : launcherInfo.creators) {
                if (descriptor.creators.size() == 0) {
                    Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
                    intent.setComponent(descriptor.component);

                    result.add((new AppShortcut.AppShortcutBuilder())
                            .withTitle(descriptor.getLabel(packageManager))
                            .withIcon(descriptor.getIcon(packageManager))
                            .withIntent(intent)
                            .setUserSerial(userSerial)
                            .build());
                } else  {

                    Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
                    intent.setComponent(descriptor.component);

                    result.add((new ShortcutItem.ShortcutItemBuilder())
                            .withTitle(descriptor.getLabel(packageManager))
                            .setUserSerial(userSerial)
                            .setIntent(intent)
                            .build());

                    for (ShortcutCreatorDescriptor shortcut : descriptor.creators) {
                        Shortcut item;

                        if (LauncherUtils.atLeastApi25 && shortcut.getShortcutInfo() != null) {
                            item = (new DeepShortcut.DeepShortcutBuilder())
                                    .withTitle(shortcut.getLabel(packageManager))
                                    .withIcon(shortcut.getIcon(packageManager))
                                    .setUserSerial(userSerial)
                                    .setShortcutInfo(shortcut.getShortcutInfo())
                                    .build();
                        } else {
                            Intent option = new Intent("android.intent.action.CREATE_SHORTCUT");
                            option.setComponent(shortcut.component);

                            item = (new AppShortcut.AppShortcutBuilder())
                                    .withTitle(shortcut.getLabel(packageManager))
                                    .withIcon(shortcut.getIcon(packageManager))
                                    .setUserSerial(userSerial)
                                    .setIntent(option)
                                    .build();
                        }

                        result.add(item);

                    }
                }
            }
        }
    }

    protected GridPanel buildItems() {

        final ArrayList<LauncherItem> items = new ArrayList<>();

        // Root of the registry tree; both list builders receive it.
        ShortcutCreatorDescriptor applicationInfo = shortcutManager.getDescriptor(null);

        // The quick-actions header carries no intent and is added only when the root has no
        // component and at least one child.
        if (applicationInfo != null && applicationInfo.component == null) {
            if (applicationInfo.creators.size() > 0) {
                items.add((new ShortcutItem.ShortcutItemBuilder())
                        .withTitle(quickActionsTitle)
                        .setUserSerial(userSerial)
                        .build());
            }
        }

        if (mode != 1) {
            addCreatorShortcuts(items, applicationInfo);
        } else {
            addActivityShortcuts(items, applicationInfo);
        }

        // Every panel this loader builds uses NoOpListRemover as its layout policy.
        GridPanel widgetItems = new GridPanel.Builder()
                .setLayoutPolicy(new NoOpListRemover())
                .build();
        widgetItems.addAll(items);

        return widgetItems;
    }

    @Override
    public void onCachesLoaded(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog) {
        publishShortcuts();
    }

    @Override
    public void onUserAdded(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog, long serial) {
        // Adding a user rebuilds the same panel; the new serial is not used because items are
        // built only for the process user.
        onAppCacheReady(appCache, widgetProviderCatalog);
    }

    @Override
    public void onPackageChanged(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog, String packageName) {
        // The component manager is refreshed before the registry re-reads the package;
        // onPackageUserChanged below skips this step and only refreshes the registry.
        ShortcutComponentManager.getInstance(context).refresh();
        shortcutManager.refreshPackage(packageName);

        onAppCacheReady(appCache, widgetProviderCatalog);
    }

    @Override
    public void onPackageUserChanged(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog, String packageName, long serial) {
        shortcutManager.refreshPackage(packageName);

        onAppCacheReady(appCache, widgetProviderCatalog);
    }

    @Override
    public void onPackagesChanged(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog, String[] packages, long serial) {
        // A null package array stands for the whole user given by serial, whose registry data is
        // removed at once; otherwise each listed package is removed for that user. The panel is
        // posted directly here rather than through publishShortcuts, with the same effect.
        if (packages == null) {
            final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            shortcutManager.removeUser(userManager.getUserForSerialNumber(serial));
        } else {
            ShortcutComponentManager.getInstance(context).refresh();

            for (String packageName : packages) {
                final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                shortcutManager.removePackage(packageName, userManager.getUserForSerialNumber(serial));
            }
        }

        ItemInfoUpdatedEvent.post(buildItems());
    }

    @Override
    public void onPackagesRemoved(AppCache appCache, String[] packages, long serial) {
        // Same as onPackagesChanged except that ShortcutComponentManager is not refreshed.
        if (packages == null) {
            final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            shortcutManager.removeUser(userManager.getUserForSerialNumber(serial));
        } else {
            for (String packageName : packages) {
                final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                shortcutManager.removePackage(packageName, userManager.getUserForSerialNumber(serial));
            }
        }

        ItemInfoUpdatedEvent.post(buildItems());
    }

    @Override
    public void onShortcutsUpdated(String packageName, List<ShortcutInfo> shortcuts, UserHandle user) {
        // Only the activity of the first ShortcutInfo is passed to refreshActivity; an empty list,
        // an API level below 25 or a null activity on that first shortcut leaves the panel
        // unposted.
        if (shortcuts.size() != 0 && Build.VERSION.SDK_INT >= 25 && shortcuts.get(0).getActivity() != null) {
            shortcutManager.refreshActivity(shortcuts.get(0).getActivity(), user);

            ItemInfoUpdatedEvent.post(buildItems());
        }
    }

    /**
     * Shared rebuild-and-publish step for the reload, user and single-package callbacks; the cache
     * and catalog arguments are not read.
     */
    public void onAppCacheReady(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog) {
        publishShortcuts();
    }

    @Override
    public void onReloadCaches(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog) {
        onAppCacheReady(appCache, widgetProviderCatalog);
    }

    @Override
    public void onPackageRemoved(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog, String packageName, long serial) {
        ShortcutComponentManager.getInstance(context).refresh();
        shortcutManager.refreshPackage(packageName);
        onAppCacheReady(appCache, widgetProviderCatalog);
    }

    @Override
    public void onPackagesUnavailable(AppCache appCache, WidgetProviderCatalog widgetProviderCatalog, String[] packages) {
        ShortcutComponentManager.getInstance(context).refresh();
        // Ignores the package list and reloads the registry for the process user's serial, unlike
        // onPackagesAvailable, which reloads the serial it is given.
        shortcutManager.reloadUser(userSerial);
        ItemInfoUpdatedEvent.post(buildItems());
    }

    @Override
    public void onPackagesAvailable(AppCache appCache, String[] packages, long serial) {
        shortcutManager.reloadUser(serial);
        ItemInfoUpdatedEvent.post(buildItems());
    }
}
