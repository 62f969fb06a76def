/*
 * Keeps in-memory caches of launchable activities and widget providers, keyed by component and
 * user serial number, in step with package, profile and locale events, and passes each change on
 * to a fixed list of DataListener loaders. Each event handler first edits appCache and
 * widgetCache, usually by removing a package's entries and reloading them from LauncherApps or
 * AppWidgetManager. It then calls the matching DataListener callback on every listener in list
 * order. The listener list, locale and ItemVerifier model are created by the ProfileChangedEvent
 * handler, so that event must be handled before the handlers that loop over listeners.
 * pendingUserSerials holds users named by a names-less UserStringArrayNullableEvent until a
 * names-less UserStringArrayOptionalEvent clears them, and makes package refreshes and purges also
 * apply to those users.
 */
package com.garrobex.blackberrylauncher.data;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.util.Pair;

import com.garrobex.blackberrylauncher.LauncherProvider;
import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.events.AppUserEvent;
import com.garrobex.blackberrylauncher.events.ActivityChangedEvent;
import com.garrobex.blackberrylauncher.events.ClearModelEvent;
import com.garrobex.blackberrylauncher.events.ClearRequestEvent;
import com.garrobex.blackberrylauncher.events.ComponentUserEvent;
import com.garrobex.blackberrylauncher.events.ContextEvent;
import com.garrobex.blackberrylauncher.events.ContextEvent2;
import com.garrobex.blackberrylauncher.events.DataEvent;
import com.garrobex.blackberrylauncher.events.ItemSortingEvent;
import com.garrobex.blackberrylauncher.events.LaunchedActivityReport;
import com.garrobex.blackberrylauncher.events.PackageNamesEvent;
import com.garrobex.blackberrylauncher.events.PackageUpdateEvent;
import com.garrobex.blackberrylauncher.events.RefreshRequestEvent;
import com.garrobex.blackberrylauncher.events.RegionEvent;
import com.garrobex.blackberrylauncher.events.ShortcutUpdateEvent;
import com.garrobex.blackberrylauncher.events.ShortcutsEvent;
import com.garrobex.blackberrylauncher.events.ShowNotificationBadgeEvent;
import com.garrobex.blackberrylauncher.events.TimestampEvent;
import com.garrobex.blackberrylauncher.events.UserAddedEvent;
import com.garrobex.blackberrylauncher.events.UserLabelEvent;
import com.garrobex.blackberrylauncher.events.UserPackageEvent;
import com.garrobex.blackberrylauncher.events.UserSerialEvent;
import com.garrobex.blackberrylauncher.events.UserStringArrayEvent;
import com.garrobex.blackberrylauncher.events.UserStringArrayEvent2;
import com.garrobex.blackberrylauncher.events.UserStringArrayNullableEvent;
import com.garrobex.blackberrylauncher.events.UserStringArrayOptionalEvent;
import com.garrobex.blackberrylauncher.events.UserStringEvent;
import com.garrobex.blackberrylauncher.events.WidgetChangedEvent;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.common.database.LauncherDatabaseHelper;
import com.garrobex.common.database.LauncherModelDatabase;
import com.garrobex.common.events.ShortcutLifecycle;
import com.garrobex.common.events.AppHiddenEvent;
import com.garrobex.common.events.IndexChangedEvent;
import com.garrobex.common.events.ProfileChangedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data agent which will distribute data and content changes to the appropriate loaders.
 */
public class DataAgent {
    private static final String LOG_TAG = "DataAgent";
    /**
     * Null until the first ProfileChangedEvent builds it, so every handler that loops over it
     * requires that event to have been handled first.
     */
    private ArrayList<DataListener> dataListeners = null;
    /**
     * Last locale applied; the ContextEvent handler compares against it, and while it is still
     * null (before the first ProfileChangedEvent) any locale counts as a change.
     */
    private Locale locale;
    /**
     * Created lazily by the ProfileChangedEvent or IndexChangedEvent handler from the same
     * appCache; getModel returns null before either has run.
     */
    private ItemVerifier model = null;
    /**
     * Serials added by a names-less UserStringArrayNullableEvent and removed by a names-less
     * UserStringArrayOptionalEvent; package refreshes and purges by name are repeated for each
     * serial held here.
     */
    private HashSet<Long> pendingUserSerials = new HashSet<>();
    /**
     * Read from the application at construction, so LauncherApplication must be set up before a
     * DataAgent is created.
     */
    private AppCache appCache = LauncherApplication.getInstance().getAppCache();
    private WidgetProviderCatalog widgetCache = new WidgetProviderCatalog();

    public DataAgent() {
        // Registers with the application event bus so the onEventAsync and onEventMainThread
        // handlers below receive posted events.
        LauncherApplication.getEventBus().register(this);
    }

    /**
     * Refreshes both caches for every profile of the device user, including the current one: all
     * activities (null package) and all widget providers. Nothing is removed first, so entries for
     * components that have gone away stay until a handler removes them.
     */
    private void loadUserProfiles(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        for (UserHandle handle : userManager.getUserProfiles()) {
            long serialNumber = userManager.getSerialNumberForUser(handle);
            loadActivitiesForUser(handle, serialNumber, null);
            loadWidgetsForUser(handle, serialNumber);
        }
    }

    /**
     * Adds or overwrites a widgetCache entry for each provider installed in the given profile,
     * keyed by provider component and serial. Providers that are no longer installed are not
     * dropped here, which is why callers remove a package's or user's entries before calling it.
     */
    private void loadWidgetsForUser(UserHandle handle, long serialNumber) {
        AppWidgetManager widgetManager =
                AppWidgetManager.getInstance(LauncherApplication.getAppContext());
        List<AppWidgetProviderInfo> providers = widgetManager.getInstalledProvidersForProfile(handle);
        for (AppWidgetProviderInfo info : providers) {
            widgetCache.put(info.provider, serialNumber, info);
        }
    }

    /**
     * Loads launcher activities for one profile, for a single package or, when packageName is
     * null, for every package. An existing entry for the same component and serial is reused and
     * only its activity info, user handle and serial are overwritten, so other state already set
     * on that entry survives the reload.
     */
    private void loadActivitiesForUser(UserHandle handle, long serialNumber, String packageName) {
        LauncherApps launcherApps = (LauncherApps) LauncherApplication.getAppContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
        List<LauncherActivityInfo> list;
        try {
            list = launcherApps.getActivityList(packageName, handle);
        } catch (SecurityException e) {
            // On a SecurityException the cache is left unchanged for this call, and the caller
            // carries on as if no activities were found.
            Logger.warnMessage("Caught Security User Exception: " + e.getMessage());
            return;
        }
        AppCache.AppCacheEntry ace;
        for (LauncherActivityInfo info : list) {
            if (appCache.containsEntry(info.getComponentName(), serialNumber)) {
                ace = appCache.getEntry(info.getComponentName(), serialNumber);
            } else {
                ace = new AppCache.AppCacheEntry();
                appCache.put(info.getComponentName(), serialNumber, ace);
            }
            ace.setActivityInfo(info);
            ace.setUserHandle(handle);
            ace.setSerialNumber(serialNumber);
        }
    }

    /**
     * Drops every cached widget provider that belongs to a profile other than the one this process
     * runs as; the current user's widgets are kept.
     */
    private void removeOtherUserWidgets(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        for (UserHandle handle : userManager.getUserProfiles()) {
            if (Process.myUserHandle().equals(handle)) {
                continue;
            }

            long serialNumber = userManager.getSerialNumberForUser(handle);
            widgetCache.removeUser(serialNumber);
        }
    }

    /**
     * Reloads widget providers, not activities, for every profile except the current one; it is
     * called right after removeOtherUserWidgets so those profiles are rebuilt from an empty state.
     */
    private void loadOtherUserActivities(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        for (UserHandle handle : userManager.getUserProfiles()) {
            if (Process.myUserHandle().equals(handle)) {
                continue;
            }

            long serialNumber = userManager.getSerialNumberForUser(handle);
            loadWidgetsForUser(handle, serialNumber);
        }
    }

    /**
     * Maps each package name to its installer session's icon and label, for every PackageInstaller
     * session that reports a package name. If two sessions name the same package, the later one in
     * the list wins. The label is null when the session has none, and the icon may also be null.
     */
    private HashMap<String, Pair<Bitmap, String>> getPendingInstallIcons() {
        PackageInstaller packageInstaller = LauncherApplication.getAppContext().getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessionInfoList = packageInstaller.getAllSessions();
        HashMap<String, Pair<Bitmap, String>> pendingIcons = new HashMap<>();
        for(PackageInstaller.SessionInfo sessionInfo : sessionInfoList) {
            if(sessionInfo.getAppPackageName() != null) {
                String label = sessionInfo.getAppLabel() == null ? null : sessionInfo.getAppLabel().toString();
                pendingIcons.put(sessionInfo.getAppPackageName(), new Pair<>(sessionInfo.getAppIcon(), label));
            }
        }
        return pendingIcons;
    }

    /**
     * Returns a new list holding copy() of each cached entry, in the cache's iteration order. An
     * entry whose copy throws CloneNotSupportedException is left out without notice, so the list
     * can be shorter than the cache.
     */
    public List<AppCache.AppCacheEntry> getAllActivities() {
        List<AppCache.AppCacheEntry> list = new ArrayList<>();
        for (AppCache.AppCacheEntry ace : appCache) {
            try {
                list.add(ace.copy());
            } catch (java.lang.CloneNotSupportedException e) {

            }
        }
        return list;
    }

    /**
     * Answers from the cached entry's flag when the component is cached for that serial. Otherwise
     * it asks LauncherApps for the package's activities in that user and returns true if any of
     * them belongs to an application with FLAG_SUSPENDED. A null component, or a serial with no
     * matching user, gives false.
     */
    public boolean isComponentFlagged(ComponentName componentName, long serialNumber) {
        LauncherApps launcherApps = (LauncherApps) LauncherApplication.getAppContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
        UserManager userManager = (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);

        if (componentName == null) {
            return false;
        }

        if (appCache.getEntry(componentName, serialNumber) != null) {
            return appCache.getEntry(componentName, serialNumber).isFlagged();
        } else {
            UserHandle user = userManager.getUserForSerialNumber(serialNumber);
            if (user == null) {
                return false;
            }

            List<LauncherActivityInfo> actList = launcherApps.getActivityList(componentName.getPackageName(), user);
            for (LauncherActivityInfo act : actList) {
                if ((act.getApplicationInfo().flags & ApplicationInfo.FLAG_SUSPENDED) != 0) {
                    return true;
                }
            }
            return false;
        }
    }

    public ItemVerifier getModel() {
        return model;
    }

    public WidgetProviderCatalog getWidgetCache() {
        return widgetCache;
    }

    public void onEventAsync(ClearModelEvent e) {
        // Clears the first-launch flag so a later ProfileChangedEvent will not reset tables or
        // load the default layout, then drops this handling thread to background priority.
        LauncherPreferences.getInstance(LauncherApplication.getAppContext()).setFirstLaunch(false);
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }

    public void onEventAsync(ShortcutUpdateEvent e) {
        // The badge event is posted only when the database helper returns true for the update.
        if (LauncherDatabaseHelper.getInstance().setBadgeEnabled(e.getPackageName(), e.getTitle(), e.isEnabled())) {
            ShowNotificationBadgeEvent.post(e.getPackageName(), e.getIconName(), e.isEnabled());
        }
    }

    /**
     * Refreshes one package for one user. It drops the package's activity and widget entries,
     * reloads its activities and all of the user's widget providers, and tells listeners through
     * onPackageChanged. It then announces each reloaded activity.
     */
    public void onEventAsync(final UserStringEvent e) {
        Context context = LauncherApplication.getAppContext();

        long serialNumber = ((UserManager) context.getSystemService(Context.USER_SERVICE))
                .getSerialNumberForUser(e.userHandle);
        appCache.removePackage(e.name, serialNumber);
        widgetCache.removePackage(e.name, serialNumber);

        loadActivitiesForUser(e.userHandle, serialNumber, e.name);
        loadWidgetsForUser(e.userHandle, serialNumber);

        for (DataListener dl : dataListeners) {
            dl.onPackageChanged(appCache, widgetCache, e.name);
        }

        // Read after the listeners have run, so these are the freshly loaded entries for this
        // user.
        List<AppCache.AppCacheEntry> entries = appCache.getPackageItems(e.name, serialNumber);
        for (AppCache.AppCacheEntry entry : entries) {
            ComponentName cName = entry.getIntent().getComponent();
            // Per-entry events and shortcut installs happen only on API 26 and later; below that
            // the loop has no effect.
            if (LauncherUtils.atLeastApi26) {
                Intent intent = entry.getIntent();
                // Falls back to an empty package name when the intent or its component is missing.
                String intentPkg = "";
                if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName() != null) {
                    intentPkg = intent.getComponent().getPackageName();
                }
                ActivityChangedEvent.post(cName, entry, e.userHandle);
                if (PackageTracker.getInstance().isTracked(intentPkg)) {
                    ShortcutLifecycle.installShortcut(context, entry);
                }
            }
        }

        // A package with no activities left is reported as a widget change only if the widget
        // cache is non-empty; the size test covers the whole cache, not just this package.
        if (entries.size() == 0 && widgetCache.size() != 0) {
            WidgetChangedEvent.post(e.name, e.userHandle);
        }
    }

    /**
     * Runs the same refresh as the single-package handler for several names at once, with the
     * user's widget providers reloaded once after the loop instead of once per name. Each pending
     * user then receives the same refresh before listeners get onPackagesUnavailable.
     */
    public void onEventAsync(final UserStringArrayEvent e) {
        Context context = LauncherApplication.getAppContext();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(e.userHandle);
        for (String name : e.names) {
            appCache.removePackage(name, serialNumber);
            widgetCache.removePackage(name, serialNumber);
            loadActivitiesForUser(e.userHandle, serialNumber, name);
        }
        loadWidgetsForUser(e.userHandle, serialNumber);

        if (pendingUserSerials.size() != 0) {
            for (Long l : pendingUserSerials) {
                UserHandle handle = userManager.getUserForSerialNumber(l);
                // A pending serial that no longer maps to a user is skipped and stays in the set.
                if (handle == null) {
                    continue;
                }

                for (String name : e.names) {
                    appCache.removePackage(name, l);
                    widgetCache.removePackage(name, l);
                    loadActivitiesForUser(handle, l, name);
                }
                loadWidgetsForUser(handle, l);
            }
        }

        for (DataListener dl : dataListeners) {
            dl.onPackagesUnavailable(appCache, widgetCache, e.names);
        }
    }

    /**
     * Reconciles one package for one user after a change. It compares the cache contents before
     * and after a reload, so that removed widgets and activities are reported one by one and
     * surviving activities keep their hidden flag, custom icon and label.
     */
    public void onEventAsync(final UserPackageEvent e) {
        Context context = LauncherApplication.getAppContext();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(e.userHandle);

        // loadWidgetsForUser() overwrites all widget cache items for a package. The issue here is
        // that we need to know which components belong to the package within the list BEFORE the
        // cache is overwritten. To do this we create a "copy" of the current package cache.
        HashMap<ComponentUserMap.ComponentUserKey, AppWidgetProviderInfo> packageWidgetCache = widgetCache.removePackageEntries(e.packageName, serialNumber);

        // Now we overwrite this packages cache information with updated data.
        loadWidgetsForUser(e.userHandle, serialNumber);

        PackageTracker.getInstance().remove(e.packageName);

        // Now that the package cache is overwritten with current information, we can make sure it
        // still contains widgets that belong to this package. If it no longer does, the widget has
        // been removed. Fire this information over the bus.
        for (Map.Entry<ComponentUserMap.ComponentUserKey, AppWidgetProviderInfo> entry : packageWidgetCache.entrySet()) {
            ComponentName cName = entry.getKey().component;
            AppWidgetProviderInfo info = widgetCache.getEntry(cName, serialNumber);

            if (info == null) {
                Logger.infoMessage("A package changed, and this widget is no longer in the cache: " + cName);
                // Each widget that was cached before the reload but is missing afterwards is
                // posted as a ComponentUserEvent; widgets that only appeared are not reported
                // here.
                ComponentUserEvent.post(cName, e.userHandle);
            }
        }

        // The new-clone check must run before removePackageEntries below, because once the
        // package's entries are removed every activity would look new.
        boolean isNewCloneItem = false;
        ComponentName clonedComponent = null;

        // For a clone package, the first activity not yet cached marks a new clone. If none is
        // new, clonedComponent holds the last activity checked, but isNewCloneItem stays false and
        // the value is not used.
        if (CloneAppManager.isClonePackage(e.packageName)) {
            LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            try {
                List<LauncherActivityInfo> actList = launcherApps.getActivityList(e.packageName, e.userHandle);
                for (LauncherActivityInfo act : actList) {
                    clonedComponent = act.getComponentName();
                    if (!appCache.containsEntry(clonedComponent, serialNumber)) {
                        isNewCloneItem = true;
                        break;
                    }
                }
            } catch (SecurityException ex) {

            }

        }

        // We will need this package cache when we overwrite this package cache. components that belong to this package AND aren't in the NEW cache need to be reported as removed.
        HashMap<ComponentUserMap.ComponentUserKey, AppCache.AppCacheEntry> packageAppCache = appCache.removePackageEntries(e.packageName, serialNumber);

        // Now we overwrite this packages cache information with updated data.
        loadActivitiesForUser(e.userHandle, serialNumber, e.packageName);

        // Runs after the reload so the entry fetched is the new one; if the reload did not produce
        // it, nothing is installed.
        if (isNewCloneItem) {
            AppCache.AppCacheEntry ace = appCache.getEntry(clonedComponent, serialNumber);
            if (ace != null) {
                ShortcutLifecycle.installShortcut(context, ace);
                CloneAppManager.applyCloneAppearance(ace, clonedComponent, serialNumber);
            }
        }

        // Now that the package cache is overwritten with current information, we can make sure it
        // still contains components that belong to this package. If it no longer does, the component
        // has been removed. Fire this information over the bus.
        for (Map.Entry<ComponentUserMap.ComponentUserKey, AppCache.AppCacheEntry> entry : packageAppCache.entrySet()) {
            ComponentName cName = entry.getKey().component;
            AppCache.AppCacheEntry origAce = entry.getValue();
            AppCache.AppCacheEntry ace = appCache.getEntry(cName, serialNumber);

            // Example: a package that had activities A and B and now has only A posts AppUserEvent
            // for B. For A, the old hidden flag, custom icon and label are copied onto the new
            // entry before ActivityChangedEvent is posted.
            if (ace == null) {
                Logger.infoMessage("A package changed, and this activity is no longer in the cache: " + cName);
                AppUserEvent.post(cName, e.userHandle);
            } else {
                ace.setHidden(origAce.isHidden());
                if (origAce.hasCustomIcon()) {
                    ace.setCustomIcon(origAce.getCustomIcon());
                }

                // The label is copied even when absent: an old entry without a label sets the new
                // entry's label to null.
                ace.setLabel(origAce.hasLabel() ? origAce.getLabel() : null);
                ActivityChangedEvent.post(cName, ace, e.userHandle);
            }
        }

        // Listeners see the cache only after removals have been posted and customisations
        // restored.
        for (DataListener dl : dataListeners) {
            dl.onPackageUserChanged(appCache, widgetCache, e.packageName, serialNumber);
        }
    }

    /**
     * Handles a package removed for one user: drops its activity and widget entries, stops
     * tracking it and sends onPackageRemoved. Nothing is reloaded and no per-component events are
     * posted.
     */
    public void onEventAsync(final UserLabelEvent e) {
        Context context = LauncherApplication.getAppContext();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(e.userHandle);

        appCache.removePackage(e.name, serialNumber);
        widgetCache.removePackage(e.name, serialNumber);

        PackageTracker.getInstance().remove(e.name);

        for (DataListener dl : dataListeners) {
            dl.onPackageRemoved(appCache, widgetCache, e.name, serialNumber);
        }
    }

    /**
     * With package names, reloads only those packages' activities for the user; with null names,
     * marks the whole user as pending and reloads all its activities. Entries are added or
     * updated, never removed first. Listeners and PackageNamesEvent receive the names exactly as
     * given, which may be null.
     */
    public void onEventAsync(final UserStringArrayNullableEvent e) {
        Context context = LauncherApplication.getAppContext();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(e.userHandle);

        if (e.names != null) {
            for (String name : e.names) {
                loadActivitiesForUser(e.userHandle, serialNumber, name);
            }
        } else {
            // From now until a names-less UserStringArrayOptionalEvent, purges and refreshes by
            // package name also cover this user.
            pendingUserSerials.add(serialNumber);
            loadActivitiesForUser(e.userHandle, serialNumber, null);
        }

        for (DataListener dl : dataListeners) {
            dl.onPackagesRemoved(appCache, e.names, serialNumber);
        }
        PackageNamesEvent.post(e.names, e.userHandle);
    }

    /**
     * Purges each named package's entries for the user and for every pending user, without
     * reloading; listeners then get onPackagesChanged with this event's serial only.
     */
    public void onEventAsync(final UserStringArrayEvent2 e) {
        Context context = LauncherApplication.getAppContext();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(e.userHandle);

        // Unlike the nullable variants, names must not be null here, since the loop iterates them
        // directly.
        for (String name : e.names) {
            appCache.removePackage(name, serialNumber);
            widgetCache.removePackage(name, serialNumber);
            if (pendingUserSerials.size() != 0) {
                for (Long l : pendingUserSerials) {
                    appCache.removePackage(name, l);
                    widgetCache.removePackage(name, l);
                }
            }
        }

        for (DataListener dl : dataListeners) {
            dl.onPackagesChanged(appCache, widgetCache, e.names, serialNumber);
        }
    }

    /**
     * Mirrors the nullable handler: named packages are reloaded, while null names take the user
     * out of the pending set and reload all its activities. Listeners get onPackagesAvailable and
     * a PackageUpdateEvent follows.
     */
    public void onEventAsync(final UserStringArrayOptionalEvent e) {
        Context context = LauncherApplication.getAppContext();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(e.userHandle);
        if (e.names != null) {
            for (String name : e.names) {
                loadActivitiesForUser(e.userHandle, serialNumber, name);
            }
        } else {
            // The serial is boxed to Long, so it matches the value the nullable handler added;
            // removing a serial that is not in the set does nothing.
            pendingUserSerials.remove(serialNumber);
            loadActivitiesForUser(e.userHandle, serialNumber, null);
        }

        for (DataListener dl : dataListeners) {
            dl.onPackagesAvailable(appCache, e.names, serialNumber);
        }
        PackageUpdateEvent.post(e.names, e.userHandle);
    }

    public void onEventAsync(ContextEvent e) {
        // Example: with en_US stored and the event resolving fr_FR, profiles are reloaded and
        // listeners get onReloadCaches; a second event still in fr_FR does nothing.
        Locale newLocale = LauncherUtils.getCurrentLocale(e.context.getResources());
        if (!newLocale.equals(locale)) {
            Logger.infoMessage("Locale changed. Refreshing.");
            locale = newLocale;
            loadUserProfiles(e.context);
            for (DataListener dl : dataListeners) {
                dl.onReloadCaches(appCache, widgetCache);
            }
        }
    }

    /**
     * Forwards the shortcut list to every listener without touching either cache.
     */
    public void onEventAsync(final ShortcutsEvent e) {
        UserManager userManager = (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        for (DataListener dl : dataListeners) {
            dl.onShortcutsUpdated(e.packageName, e.shortcuts, e.userHandle);
        }
    }

    /**
     * Passes the event's sort method to each listener through onUserRemoved; the caches are not
     * changed.
     */
    public void onEventAsync(ItemSortingEvent e) {
        for (DataListener dl : dataListeners) {
            dl.onUserRemoved(appCache, e.sortMethod);
        }
    }

    public void onEventAsync(ClearRequestEvent e) {
        // Only the first ShortcutItemLoader in the list is asked to reload; the loop stops there.
        for (DataListener dl : dataListeners) {
            if (dl instanceof ShortcutItemLoader) {
                dl.onReloadCaches(appCache, widgetCache);
                break;
            }
        }
    }

    public void onEventAsync(final UserAddedEvent e) {
        // This is a blocking call that will initialize the activity caches for a specific user.
        loadActivitiesForUser(e.userHandle, e.serialNumber, null);
        // now that the user has been added, tells handlers to begin the rebuild.
        for (DataListener dl : dataListeners) {
            // The package list passed is null; widget providers for the new user are not loaded by
            // this handler.
            dl.onPackagesUnavailable(appCache, widgetCache, null);
        }
    }

    /**
     * Both caches lose every entry for the serial before onUserAdded runs, so listeners see that
     * user with nothing cached.
     */
    public void onEventAsync(final UserSerialEvent e) {
        // Notify the loaders that a user has been added so they can actually rebuild with the new info.
        appCache.removeUser(e.serialNumber);
        widgetCache.removeUser(e.serialNumber);

        for (DataListener dl : dataListeners) {
            dl.onUserAdded(appCache, widgetCache, e.serialNumber);
        }
    }

    public void onEventAsync(RefreshRequestEvent e) {
        // Forwards the refresh request as onEpochChanged, with the current caches, to each
        // listener.
        for (DataListener dl : dataListeners) {
            dl.onEpochChanged(appCache, widgetCache);
        }
    }

    /**
     * Adds the posted entry to the cache, then announces its package's hidden state; appearances
     * are saved and listeners reloaded only when the event is enabled.
     */
    public void onEventAsync(DataEvent event) {
        AppCache.AppCacheEntry ace = event.getData();
        appCache.add(ace);

        // The entry must carry activity info, since its component supplies the package name.
        String packageName = ace.getActivityInfo().getComponentName().getPackageName();
        boolean hidden = ace.isHidden();
        AppHiddenEvent.send(packageName, hidden);
        if (event.isEnabled()) {
            LauncherDatabaseHelper.getInstance().saveAppearances(appCache);
            for (DataListener dl : dataListeners) {
                dl.onReloadCaches(appCache, widgetCache);
            }
        }
    }

    public void onEventAsync(LaunchedActivityReport report) {
        // Records a launch for the component and user, then lets listeners read the updated cache
        // through onAppCacheReady.
        appCache.markLaunched(report.componentName, report.serialNumber);
        for (DataListener dl : dataListeners) {
            dl.onAppCacheReady(appCache);
        }
    }

    public void onEventAsync(final RegionEvent event) {
        for (DataListener dl : dataListeners) {
            dl.onGridLayoutChanged(event.getContext(), event.getLeft(), event.getTop(), event.getRight(), event.getBottom());
        }
    }

    /**
     * Entry point for setup and later re-setup. The first call builds the listener list, and every
     * call refreshes the locale, both caches, the pending install icons and the listeners' state.
     */
    public void onEventAsync(final ProfileChangedEvent event) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
        Log.i(LOG_TAG, "initializing data agent for epoch: " + event.userId);
        // Set to false only on the call that creates the listener list, so the default layout
        // loads at most once per DataAgent.
        boolean isInitialized = true;

        if (dataListeners == null) {
            isInitialized = false;

            dataListeners = new ArrayList<>();

            // Listeners are called in this insertion order for every callback: the icon manager
            // first and ShortcutItemLoader last.
            dataListeners.add(IconManager.getInstance());
            dataListeners.add(new DockLayoutProvider(this));
            dataListeners.add(new WidgetPopupLoader(this));

            dataListeners.add(new WidgetItemLoader());

            dataListeners.add(new DesktopDataLoader(this));

            dataListeners.add(new AllAppsModel());

            dataListeners.add(new ShortcutItemLoader());
        }

        locale = LauncherUtils.getCurrentLocale(LauncherApplication.getAppContext().getResources());
        loadUserProfiles(LauncherApplication.getAppContext());

        if (model == null) {
            model = new ItemVerifier(appCache);
        }
        // Pending installer sessions are read again and passed to the model on every call.
        model.setPendingPackages(getPendingInstallIcons());

        boolean firstLaunch = LauncherPreferences.getInstance(LauncherApplication.getAppContext()).isFirstLaunch();
        // Defaults load only when the first-launch flag is set and this call created the
        // listeners; the tables are reset before the XML layout is parsed and handed to
        // onDefaultsLoaded.
        if (firstLaunch && isInitialized == false) {
            LauncherDatabaseHelper.getInstance().resetAllTables();
            Log.i(LOG_TAG, "loading defaults from XML");
            LayoutXmlParser parser = LayoutLoader.loadDefaultLayout(appCache);
            for (DataListener dl : dataListeners) {
                dl.onDefaultsLoaded(parser);
            }
        }

        // Order per call: onDefaultsLoaded when defaults were loaded, then onCachesLoaded, then
        // TimestampEvent, then onReloadCaches.
        for (DataListener dl : dataListeners) {
            dl.onCachesLoaded(appCache, widgetCache);
        }

        TimestampEvent.post(event.userId);
        for (DataListener dl : dataListeners) {
            dl.onReloadCaches(appCache, widgetCache);
        }
    }

    public void onEventAsync(IndexChangedEvent e) {
        UserManager userManager = (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        if (model == null) {
            model = new ItemVerifier(appCache);
        }

        // Index values other than 0 and 1 do nothing beyond making sure the model exists.
        switch (e.index) {
            case 0:
                // Index 0 is a full reload of every profile, followed by onCachesLoaded and then
                // onReloadCaches on all listeners.
                loadUserProfiles(LauncherApplication.getAppContext());

                for (DataListener dl : dataListeners) {
                    dl.onCachesLoaded(appCache, widgetCache);
                }

                for (DataListener dl : dataListeners) {
                    dl.onReloadCaches(appCache, widgetCache);
                }
                break;
            case 1:
                if (userManager.getUserProfiles().size() == 1) {
                    // We only have the primary user, so there is no need to reload.
                    break;
                }

                // Only a change in the widget count triggers listener reloads. Example: 40
                // providers before and 37 after the other profiles' widgets are removed and
                // reloaded, so the loaders reload; a swap that keeps the count at 40 triggers
                // nothing.
                int cacheSize = widgetCache.size();
                removeOtherUserWidgets(LauncherApplication.getAppContext());
                loadOtherUserActivities(LauncherApplication.getAppContext());

                if (cacheSize != widgetCache.size()) {
                    DataListener desktopDataLoader = null;

                    // Every WidgetItemLoader reloads inside the loop, but the last
                    // DesktopDataLoader found is held back and reloaded afterwards, so the desktop
                    // reloads after the widget loaders.
                    for (DataListener dl : dataListeners) {
                        if (dl instanceof WidgetItemLoader) {
                            dl.onReloadCaches(appCache, widgetCache);
                        } else if (dl instanceof DesktopDataLoader) {
                            desktopDataLoader = dl;
                        }
                    }

                    if (desktopDataLoader != null) {
                        desktopDataLoader.onReloadCaches(appCache, widgetCache);
                    }
                }
        }
    }

    /**
     * Runs on the main thread: takes LauncherProvider's lock, then posts the rebuild to a Handler
     * bound to this thread's looper, so the work runs on a later pass of the main thread rather
     * than inside this call.
     */
    public void onEventMainThread(ContextEvent2 event) {
        //For the Public DB we rebuild it in its entirety.
        LauncherProvider.getLock().lock();
        final DataAgent agent = this;
        Runnable m = new Runnable() {
            @Override
            public void run() {
                Logger.debugMessage("Load Public DB event received.");

                // Desktop tables are reset first; then new WidgetPopupLoader, DockLayoutProvider
                // and DesktopDataLoader instances load against LauncherModelDatabase instead of
                // the agent's own listeners.
                LauncherDatabaseHelper.getInstance().resetDesktopTables();
                new WidgetPopupLoader(agent,
                        LauncherModelDatabase.getInstance()).onCachesLoaded(appCache, widgetCache);

                new DockLayoutProvider(agent,
                        LauncherModelDatabase.getInstance()).onCachesLoaded(appCache, widgetCache);

                new DesktopDataLoader(agent,
                        LauncherModelDatabase.getInstance()).onCachesLoaded(appCache, widgetCache);
            }
        };
        final Handler h = new Handler();
        h.post(m);
    }
}
