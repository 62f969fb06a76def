/*
 * Posts app list changes on the application bus in one of three shapes: a change set whose
 * flattened operations are produced on demand, a ready list of database operations, or such a list
 * with a lock and condition. Subscribers read the list through getApps, which hides which shape
 * was posted.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.blackberrylauncher.database.DatabaseOperation;
import com.garrobex.blackberrylauncher.model.ModelChangeSet;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class AppListUpdateEvent {
    /**
     * Set only by the lock-aware constructor; the other two constructors leave lock and condition
     * null.
     */
    Lock lock = null;
    Condition condition;
    List<DatabaseOperation> apps;
    ModelChangeSet loader;

    /**
     * Leaves apps null so that getApps flattens the change set on first request.
     */
    protected AppListUpdateEvent(ModelChangeSet loader) {
        this.apps = null;
        this.loader = loader;
    }

    protected AppListUpdateEvent(List<DatabaseOperation> apps) {
        this.apps = apps;
        this.loader = null;
    }

    /**
     * Leaves loader null, so getApps returns the given list as is.
     */
    protected AppListUpdateEvent(List<DatabaseOperation> apps, Lock lock,
            Condition condition) {
        this.apps = apps;
        this.lock = lock;
        this.condition = condition;
    }

    public static void postLoader(ModelChangeSet loader) {
        if (loader == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new AppListUpdateEvent(loader));
    }

    public static void postApps(List<DatabaseOperation> apps) {
        if (apps == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new AppListUpdateEvent(apps));
    }

    public static void postAppsWithLock(List<DatabaseOperation> apps, Lock lock,
            Condition condition) {
        if (apps == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new AppListUpdateEvent(apps, lock, condition));
    }

    public Lock getLock() {
        return lock;
    }

    public Condition getCondition() {
        return condition;
    }

    public List<DatabaseOperation> getApps() {
        // Computed lazily from the loader and kept for later calls
        if (apps == null && loader != null) {
            apps = loader.getFlattenedChanges();
        }

        // If getFlattenedChanges yields null, apps stays null and the next call asks the change
        // set again.
        return apps;
    }

}
