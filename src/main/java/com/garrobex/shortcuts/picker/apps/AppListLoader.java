package com.garrobex.shortcuts.picker.apps;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.UserHandle;
import android.os.UserManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Loads launcher activities from every user profile, sorted by label, and reloads when packages
 * change or when locale, UI mode, screen layout or density change.
 */
public class AppListLoader extends AsyncTaskLoader<List<LauncherActivityInfo>> {
    /**
     * Shared by all loader instances; labels are ordered by locale rules rather than raw character
     * values.
     */
    private static final Comparator<LauncherActivityInfo> labelComparator =
            new Comparator<LauncherActivityInfo>() {
                private Collator collator;
                private Locale locale;

                {
                    // Created for the default locale at that moment, and recreated when it changes.
                    locale = Locale.getDefault();
                    collator = Collator.getInstance(locale);
                }

                @Override
                public int compare(LauncherActivityInfo lhs, LauncherActivityInfo rhs) {
                    final Locale current = Locale.getDefault();
                    if (!current.equals(locale)) {
                        collator = Collator.getInstance(current);
                        locale = current;
                    }
                    return collator.compare(
                            lhs.getLabel().toString(),
                            rhs.getLabel().toString());
                }
            };
    /**
     * Remembers the configuration and density seen at the previous start, so onStartLoading can
     * tell whether they changed.
     */
    private final ConfigChangeTracker adapter = new ConfigChangeTracker();
    /**
     * Last delivered list; null means nothing has loaded yet, which forces a load on start.
     */
    private List<LauncherActivityInfo> results;
    /**
     * Created on first start and unregistered in onReset; null while nothing is being watched.
     */
    private PackageChangeReceiver receiver;

    public AppListLoader(final Context context) {
        super(context);
    }

    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    public List<LauncherActivityInfo> loadApps() {
        final Context context = getContext();
        final UserManager manager =
                (UserManager) context.getSystemService(Context.USER_SERVICE);
        final LauncherApps launcher =
                (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);

        // Collect the launcher activities of every user profile.
        final List<LauncherActivityInfo> apps = new ArrayList<>();
        // A null package name asks for the launcher activities of every package in that profile.
        for (final UserHandle user : manager.getUserProfiles()) {
            apps.addAll(launcher.getActivityList(null, user));
        }

        // Sort the list.
        Collections.sort(apps, labelComparator);

        return apps;
    }

    @Override
    public List<LauncherActivityInfo> loadInBackground() {
        return loadApps();
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(final List<LauncherActivityInfo> apps) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (apps != null) {
                onReleaseResources(apps);
            }
        }
        // The new list is kept even when not started, so a later onStartLoading can deliver it.
        final List<LauncherActivityInfo> oldApps = results;
        results = apps;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(apps);
        }

        // At this point we can release the resources associated with
        // 'oldApps' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldApps != null) {
            onReleaseResources(oldApps);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (results != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(results);
        }

        // Watch for changes to all applications.
        if (receiver == null) {
            // The constructor registers the receiver, so creating it only once keeps one
            // registration until onReset.
            receiver = new PackageChangeReceiver(this);
        }

        // Evaluated before the condition so the stored configuration is updated on every start,
        // even when another reason already forces a load.
        final boolean configChange = adapter.hasConfigChanged(getContext().getResources());
        // takeContentChanged also clears the flag that the receiver set through onContentChanged.
        if (takeContentChanged() || results == null || configChange) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(final List<LauncherActivityInfo> apps) {
        // Attempt to cancel the current asynchronous load.
        super.onCanceled(apps);

        // The load has been canceled, so we should release the resources
        // associated with 'apps'.
        onReleaseResources(apps);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped.
        onStopLoading();

        // At this point we can release the resources associated with 'results' if needed.
        if (results != null) {
            onReleaseResources(results);
            results = null;
        }

        // Stop monitoring for changes.
        if (receiver != null) {
            // One call removes both filters, since both were registered with this same receiver
            // object.
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an actively loaded data
     * set.
     */
    protected void onReleaseResources(final List<LauncherActivityInfo> apps) {
        // For a simple List<> there is nothing to do.  For something like a Cursor, we would close
        // it here.
    }

    /**
     * Helper class to look for interesting changes to the installed apps.
     * So that the loader can be updated.
     */
    public static class PackageChangeReceiver extends BroadcastReceiver {
        final AppListLoader owner;

        public PackageChangeReceiver(final AppListLoader loader) {
            owner = loader;

            // Register receiver for package changes.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            // Package broadcasts carry a package: data URI; without this scheme the filter would
            // not match them.
            filter.addDataScheme("package");
            owner.getContext().registerReceiver(this, filter);

            // Register filter for external package changes. For example, when a package is
            // on external storage and the storage is ejected.
            filter = new IntentFilter();
            // A separate filter with no data scheme, because these broadcasts carry no package
            // URI.
            filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            owner.getContext().registerReceiver(this, filter);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Any matching broadcast marks the content as changed; a started loader reloads at
            // once, a stopped one on its next start.
            owner.onContentChanged();
        }
    }

    /**
     * Helper for determining if the configuration has changed in an interesting
     * way so we need to rebuild the applications list.
     */
    public static class ConfigChangeTracker {
        final Configuration configuration = new Configuration();
        int densityDpi;

        @SuppressWarnings("SimplifiableIfStatement")
        boolean hasConfigChanged(final Resources resources) {
            // updateFrom copies the new values into the stored configuration and returns a mask of
            // the fields that differed.
            final int changed = configuration.updateFrom(resources.getConfiguration());
            // Density is tracked in its own field; a change returns true at once, with the
            // configuration already updated above.
            if (densityDpi != resources.getDisplayMetrics().densityDpi) {
                densityDpi = resources.getDisplayMetrics().densityDpi;
                return true;
            }
            // Only locale, UI mode and screen layout count; a change of font scale alone returns
            // false.
            if ((changed & (ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
                return true;
            }
            return false;
        }
    }
}
