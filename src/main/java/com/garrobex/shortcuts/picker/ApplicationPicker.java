/*
 * List screen of launchable activities supplied by AppListAdapter and loader 0, an AppListLoader.
 * Tapping a row returns that activity's label, user handle, component name and icon as extras,
 * then finishes. A LauncherApps callback is registered in onCreate and removed in onDestroy. It
 * restarts the loader whenever a package is added, changed or removed, so the list follows
 * installs; availability changes are ignored.
 */
package com.garrobex.shortcuts.picker;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.View;
import android.widget.ListView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.picker.apps.AppListAdapter;
import com.garrobex.shortcuts.picker.apps.AppListLoader;
import com.garrobex.shortcuts.util.IconUtils;

import java.util.List;

public class ApplicationPicker extends ListActivity implements
        LoaderManager.LoaderCallbacks {

    private AppListAdapter appAdapter;
    private PackageChangeCallback packageChangeCallback;

    /**
     * restartLoader discards the current loader's data and loads again, whereas initLoader would
     * keep it.
     */
    private void reloadApps() {
        getLoaderManager().restartLoader(0, null, this);
    }

    public void onAppsLoaded(Loader<List<LauncherActivityInfo>> loader,
                             List<LauncherActivityInfo> apps) {
        appAdapter.setItems(apps);
    }

    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();

        // When the dark-theme preference is set, the dark style is layered over the base theme
        // with force set, overriding attributes it shares.
        if (LauncherPreferences.getInstance(LauncherApplication.getAppContext())
                .isDarkTheme()) {
            theme.applyStyle(R.style.AppTheme_Dark, true);
        }
        return theme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appAdapter = new AppListAdapter(this);
        setListAdapter(appAdapter);
        getLoaderManager().initLoader(0, null, this);
        LauncherApps launcherApps = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
        packageChangeCallback = new PackageChangeCallback();
        // The callback instance is kept in a field because the same object must be passed to
        // unregisterCallback in onDestroy.
        launcherApps.registerCallback(packageChangeCallback);
    }

    @Override
    protected void onDestroy() {
        ((LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE)).unregisterCallback(packageChangeCallback);
        super.onDestroy();
    }

    @Override
    public Loader<List<LauncherActivityInfo>> onCreateLoader(int id, Bundle args) {
        return new AppListLoader(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The clicked position indexes straight into the adapter's current items.
        LauncherActivityInfo app = appAdapter.getItem(position);

        Intent intent = new Intent();
        intent.putExtra("com.garrobex.shortcuts.EXTRA_APP_LABEL", app.getLabel().toString());
        // The user handle identifies which user profile the chosen activity belongs to, alongside
        // its component name.
        intent.putExtra("com.garrobex.shortcuts.EXTRA_USER_HANDLE", app.getUser());
        intent.putExtra("com.garrobex.shortcuts.EXTRA_APP_COMPONENT_NAME",
                app.getComponentName());
        intent.putExtra("com.garrobex.shortcuts.EXTRA_APP_ICON", IconUtils.getAppIcon(this, app));

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        onAppsLoaded(loader, (List<LauncherActivityInfo>) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A null list clears the adapter when the loader's data is released.
        appAdapter.setItems(null);
    }

    private class PackageChangeCallback extends LauncherApps.Callback {

        @Override
        public void onPackageAdded(String packageName,
                                   UserHandle user) {
            reloadApps();
        }

        @Override
        public void onPackageChanged(String packageName,
                                     UserHandle user) {
            reloadApps();
        }

        @Override
        public void onPackageRemoved(String packageName,
                                     UserHandle user) {
            reloadApps();
        }

        /**
         * Packages becoming available or unavailable do not trigger a reload.
         */
        @Override
        public void onPackagesAvailable(String[] packageNames,
                                        UserHandle user, boolean replacing) {

        }

        @Override
        public void onPackagesUnavailable(String[] packageNames,
                                          UserHandle user, boolean replacing) {

        }
    }
}
