package com.garrobex.blackberrylauncher.database;

import android.database.sqlite.SQLiteDatabase;

public class DeleteOperation extends DatabaseOperation {

    /**
     * Null when built by the one-argument constructor.
     */
    private String mWhereColumn;
    private long mWhereValue;
    /**
     * Zero until execute or deleteWhere runs; after that, the count from the most recent call.
     */
    private int mRowsDeleted = 0;

    /**
     * Constructor without a WHERE column; intended for use with deleteWhere.
     */
    public DeleteOperation(String name) {
        super(name);
        mWhereColumn = null;
    }

    /**
     * @param column The column in the WHERE clause.
     * @param value  The value of the WHERE clause.
     */
    public DeleteOperation(String name, String column, long value) {
        super(name);
        mWhereColumn = column;
        mWhereValue = value;
    }

    @Override
    public void execute(final SQLiteDatabase db) {
        // The WHERE text is built by concatenation, e.g. column "_id" and value 42 give "_id=42";
        // a long needs no quoting.
        mRowsDeleted = db.delete(getName(), mWhereColumn + "=" + mWhereValue, null);
    }

    /**
     * Ignores mWhereColumn and mWhereValue; each whereArgs entry binds to a ? placeholder in
     * whereClause.
     */
    public void deleteWhere(final SQLiteDatabase db, String whereClause, String[] whereArgs) {
        mRowsDeleted = db.delete(getName(), whereClause, whereArgs);
    }

    public int getRowsDeleted() {
        return mRowsDeleted;
    }
}
