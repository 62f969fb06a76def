package com.garrobex.blackberrylauncher.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Represents a pending DB operation on the named table.
 */
public abstract class DatabaseOperation {
    /**
     * Table name passed straight to the SQLiteDatabase calls made by subclasses.
     */
    private String mName;

    public DatabaseOperation(String name) {
        mName = name;
    }

    /**
     * DatabaseEventHandler calls this inside its own open transaction.
     */
    public abstract void execute(final SQLiteDatabase db);

    public String getName() {
        return mName;
    }
}
