/*
 * Applies batches of table operations that arrive as bus events. The single instance registers
 * itself on the launcher event bus when it is constructed, and the bus then calls one of the two
 * handlers. Each handler runs every operation in the event's list against a writable database
 * inside one transaction. On success it notifies the backup service, marks the preferences as
 * changed and posts a reset. Whether the batch succeeds or throws, it then posts the event's lock
 * and condition so that a waiting caller is released.
 */
package com.garrobex.blackberrylauncher.database;

import android.app.backup.BackupManager;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.AppListEvent;
import com.garrobex.blackberrylauncher.events.AppListUpdateEvent;
import com.garrobex.blackberrylauncher.events.LockConditionEvent;
import com.garrobex.blackberrylauncher.events.LockConditionHolder;
import com.garrobex.blackberrylauncher.events.ResetEvent;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.LauncherDatabaseHelper;
import com.garrobex.common.database.LauncherModelDatabase;

import java.util.List;

/**
 * Handles DB operations as a result of database events.
 */
public class DatabaseEventHandler {

    /**
     * Created lazily by getInstance and reused afterwards.
     */
    private static DatabaseEventHandler sInstance;
    private final LauncherPreferences mDataManager;
    private final BackupManager mBackupManager;

    /**
     * Registration happens here, so events are delivered only once an instance has been
     * constructed.
     */
    public DatabaseEventHandler() {
        LauncherApplication.getEventBus().register(this);
        mDataManager = LauncherPreferences.getInstance(LauncherApplication.getContext());
        mBackupManager = new BackupManager(LauncherApplication.getContext());
    }

    /**
     * The first call creates the handler, and with it the bus subscription; later calls return
     * that same object.
     */
    public static DatabaseEventHandler getInstance() {
        if (sInstance == null) {
            sInstance = new DatabaseEventHandler();
        }

        return sInstance;
    }

    /**
     * Handles batches for the database opened through LauncherDatabaseHelper.
     */
    public void onEventAsync(final AppListUpdateEvent event) {
        SQLiteDatabase db = LauncherDatabaseHelper.getInstance().getWritableDatabase();
        List<DatabaseOperation> apps = event.getApps();
        // If any operation throws, the transaction is never marked successful, so endTransaction
        // rolls back the whole batch and the backup, modified-flag and reset steps are skipped.
        db.beginTransaction();
        try {
            for (DatabaseOperation op : apps) {
                op.execute(db);
            }
            db.setTransactionSuccessful();
            mBackupManager.dataChanged();
            mDataManager.markDbModified();
            ResetEvent.post();
        } finally {
            // Commits or rolls back, depending on whether setTransactionSuccessful was reached.
            db.endTransaction();
            // This runs in the finally block so that the waiter is released even when an operation
            // fails.
            LockConditionHolder.post(event.getLock(), event.getCondition());
        }
    }

    /**
     * Same flow as the other handler, but against LauncherModelDatabase, and it releases the
     * waiter through LockConditionEvent.
     */
    public void onEventAsync(final AppListEvent event) {
        SQLiteDatabase db = LauncherModelDatabase.getInstance().getWritableDatabase();
        List<DatabaseOperation> apps = event.getApps();
        db.beginTransaction();
        try {
            for (DatabaseOperation op : apps) {
                op.execute(db);
            }
            db.setTransactionSuccessful();
            mBackupManager.dataChanged();
            mDataManager.markDbModified();
            ResetEvent.post();
        } finally {
            db.endTransaction();
            LockConditionEvent.post(event.getLock(), event.getCondition());
        }
    }
}
