/*
 * Wraps a list of database operations in an event posted on the application bus, optionally paired
 * with a lock and condition that travel with it to subscribers. The two static posters differ only
 * in whether the lock and condition are attached, and both refuse a null list with an error log.
 */
package com.garrobex.blackberrylauncher.events;

import com.garrobex.blackberrylauncher.database.DatabaseOperation;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class AppListEvent {

    /**
     * These stay null when the event is posted through post, so a subscriber must check them
     * before use.
     */
    Lock lock = null;
    Condition condition = null;
    List<DatabaseOperation> apps;

    protected AppListEvent(List<DatabaseOperation> apps) {
        this.apps = apps;
    }

    protected AppListEvent(List<DatabaseOperation> apps, Lock lock, Condition condition) {
        this.apps = apps;
        this.lock = lock;
        this.condition = condition;
    }

    public static void post(List<DatabaseOperation> apps) {
        if (apps == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new AppListEvent(apps));
    }

    public static void postWithLock(List<DatabaseOperation> apps, Lock lock,
            Condition condition) {
        // Only the list is checked; a null lock or condition is passed through unchanged.
        if (apps == null) {
            Logger.errorMessage("parameter is null");
            return;
        }

        LauncherApplication.getEventBus().post(new AppListEvent(apps, lock, condition));
    }

    public List<DatabaseOperation> getApps() {
        return apps;
    }

    public Lock getLock() {
        return lock;
    }

    public Condition getCondition() {
        return condition;
    }
}
