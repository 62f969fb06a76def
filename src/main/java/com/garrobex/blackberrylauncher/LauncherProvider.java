package com.garrobex.blackberrylauncher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.garrobex.common.database.LauncherModelDatabase;
import com.garrobex.common.database.PublicDbLock;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Serves the public favorites database (launcher_model_public.db) to other apps, read only.
 * The launcher rebuilds that database while holding getLock() (its writer signals getCondition()
 * when done); a read waits for the lock, so it never sees a half-written table.
 */
public class LauncherProvider extends ContentProvider {
    public static final String AUTHORITY = "com.garrobex.blackberrylauncher.settings";
    private static final String TABLE_FAVORITES = "favorites";

    private static final Lock lock = new PublicDbLock();
    private static final Condition condition = lock.newCondition();

    public static Lock getLock() {
        return lock;
    }

    public static Condition getCondition() {
        return condition;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().isEmpty() || !TABLE_FAVORITES.equals(uri.getPathSegments().get(0))) {
            return null;
        }

        lock.lock();
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_FAVORITES);
            Cursor cursor = qb.query(LauncherModelDatabase.getInstance().getReadableDatabase(), projection, selection,
                    selectionArgs, null, null, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            // Fill the cursor window now, while the lock is still held.
            cursor.getCount();
            return cursor;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + TABLE_FAVORITES;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
