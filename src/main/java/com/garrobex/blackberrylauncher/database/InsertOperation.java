/*
 * Inserts one row of ContentValues into the named table, stamping a modified time first and
 * replacing any row that conflicts with it. The new row id is kept for reading after execute.
 */
package com.garrobex.blackberrylauncher.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class InsertOperation extends DatabaseOperation {

    private ContentValues mValues;
    /**
     * Stays -1 until execute runs; insertWithOnConflict also returns -1 when the insert fails.
     */
    private long mRowId = -1;

    /**
     * @param values Populated ContentValues
     */
    public InsertOperation(String name, ContentValues values) {
        super(name);
        mValues = values;
    }

    @Override
    public void execute(final SQLiteDatabase db) {
        // This transaction nests inside any transaction the caller has already opened on the same
        // database.
        db.beginTransaction();

        // This writes into the caller's ContentValues object, so the caller sees the added
        // modified column after execute.
        mValues.put("modified", System.currentTimeMillis());
        // With CONFLICT_REPLACE, a row that clashes on a unique key is deleted and the new row
        // takes its place.
        mRowId = db.insertWithOnConflict(getName(), null, mValues, SQLiteDatabase.CONFLICT_REPLACE);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public long getRowId(){
        return mRowId;
    }
}
