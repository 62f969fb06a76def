package com.garrobex.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.keyboard.DefaultShortcut;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/*
 * Class that performs the db operations for the keyboard shortcuts table.
 *
 * This class should not be constructed directly! Obtain the instance through
 * LauncherDatabaseHelper.getInstance().
 */
public class KeyboardShortcutTable {

    private static final String LOG_TAG = "h";

    protected KeyboardShortcutTable() {

    }

    /**
     * Delete row with given key and modifier in keyboard_shortcuts table
     */
    private void deleteRow(SQLiteDatabase db, char key, KeyModifier keyModifier) {
        db.delete(
            "keyboard_shortcuts",
            "key=? AND key_modifier=?",
            new String[] {
                Integer.toString(key),
                keyModifier.name()
            }
        );
    }

    /**
     * Write single row to keyboard_shortcuts table.
     * @param db SQLiteDatabase on which to perform operation.
     * @param shortcutEntry Shortcut-entry object to write.
     */
    private void writeRow(SQLiteDatabase db, ShortcutEntry shortcutEntry) {
        ContentValues values = new ContentValues();

        // The row is identified by (key, key_modifier), not _id, so _id is stored but not unique.
        values.put("_id", shortcutEntry.id);
        values.put("key", (int) shortcutEntry.key);
        values.put("key_modifier", shortcutEntry.keyType.name());
        // Always the time of this write, regardless of any modified value carried by the entry.
        values.put("modified", System.currentTimeMillis());
        values.put("seed", shortcutEntry.preseeded);
        values.put("shortcut_type", shortcutEntry.shortcutType.name());
        values.put("user_serial_number", shortcutEntry.userSerialNumber);
        // The action is stored separately and reapplied on read, where it overrides whatever
        // action the URI holds.
        values.put("action_override", shortcutEntry.intent.getAction());
        values.put("intent", shortcutEntry.intent.toUri(0));
        values.put("label", shortcutEntry.label);

        // Add the bitmap if it was set, else write null.
        if (shortcutEntry.icon != null) {
            // Convert the bitmap into a byte array and stuff it into content
            // values
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument is ignored.
            shortcutEntry.icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            values.put("icon", outputStream.toByteArray());
        } else {
            values.put("icon", (byte[]) null);
        }

        // A conflict on (key, key_modifier) deletes the old row and inserts this one, so a save
        // overwrites rather than duplicating.
        db.replace("keyboard_shortcuts", null, values);
    }

    /**
     * Used to make sure we have a readable table before read
     *
     * @return true if the table exists
     */
    private boolean hasTable() {
        SQLiteDatabase db = LauncherDatabaseHelper.getInstance().getReadableDatabase();
        boolean hasTable = false;
        // Looks up the table name in sqlite_master. A count above zero means the table exists.
        db.beginTransaction();

        Cursor c = db.rawQuery(
            "select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
            new String[] {
                "keyboard_shortcuts"
            }
        );
        if (c != null) {
            if (c.getCount() > 0) {
                hasTable = true;
            }
            c.close();
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        return hasTable;
    }

    /**
     * Reads all keyboard shortcuts from the db into a list.
     *
     * @return list of all keyboard shortcuts found in the db or an empty list.
     */
    List<ShortcutEntry> readAll() {
        List<ShortcutEntry> keyboardShortcuts = new ArrayList<ShortcutEntry>();
        LauncherDatabaseHelper dbh = LauncherDatabaseHelper.getInstance();
        SQLiteDatabase db = dbh.getReadableDatabase();

        // Create the table if it does not exist yet
        if (!hasTable()) {
            createTable(dbh.getWritableDatabase());
        }

        db.beginTransaction();

        Cursor dbEntries;
        dbEntries = db.query("keyboard_shortcuts", null, null, null, null, null, null);
        if (dbEntries != null) {

            try {
                while (dbEntries.moveToNext()) {
                    // Retrieve all the values
                    long id = dbEntries.getLong(dbEntries.getColumnIndex("_id"));
                    long modified = dbEntries.getLong(dbEntries.getColumnIndex("modified"));

                    // Written from a char, so the cast back to char is lossless.
                    int key = dbEntries.getInt(dbEntries.getColumnIndex("key"));
                    String label = dbEntries.getString(dbEntries.getColumnIndex("label"));
                    String intentUri = dbEntries.getString(dbEntries.getColumnIndex("intent"));
                    String actionOverride = dbEntries.getString(dbEntries
                        .getColumnIndex("action_override"));
                    long userSerialNumber = dbEntries.getLong(dbEntries
                        .getColumnIndex("user_serial_number"));

                    // Get the key modifier
                    String modifierName = dbEntries.getString(dbEntries.getColumnIndex("key_modifier"));
                    KeyModifier keyModifier = KeyModifier.fromName(modifierName);

                    // Get the seed and parse as boolean
                    boolean seed = dbEntries.getInt(dbEntries.getColumnIndex("seed")) == 0 ? false
                        : true;

                    // Parse the shortcut type from the enum
                    String shortcutTypeName = dbEntries.getString(dbEntries.getColumnIndex("shortcut_type"));
                    ShortcutType shortcutType = ShortcutType.fromName(shortcutTypeName);

                    // Parse the intent
                    Intent intent;
                    try {
                        // The stored action, including null, replaces the action parsed from the
                        // URI.
                        intent = Intent.parseUri(intentUri, 0);
                        intent.setAction(actionOverride);
                    } catch (URISyntaxException e) {
                        Log.e(LOG_TAG, e.getMessage() + " parsing intent uri for " + keyModifier.name() + " " + intentUri);
                        // A malformed URI still yields an entry, with an empty Intent, rather than
                        // dropping the row.
                        intent = new Intent();
                    }

                    // Retrieve the icon as a byte blob
                    byte[] bitmapBytes = dbEntries.getBlob(dbEntries.getColumnIndex("icon"));
                    Bitmap icon;
                    if (bitmapBytes != null) {
                        icon = BitmapFactory.decodeStream(new ByteArrayInputStream(bitmapBytes));
                    } else {
                        icon = null;
                    }

                    // Construct the keyboard shortcut entry
                    keyboardShortcuts.add(
                        ShortcutEntry.create(
                            id,
                            modified,
                            keyModifier,
                            (char) key,
                            seed,
                            shortcutType,
                            label,
                            userSerialNumber,
                            intent,
                            icon
                        )
                    );
                }
                dbEntries.close();
            }
            catch (Throwable e) {
                db.endTransaction();
                throw e;
            }
        }

        db.endTransaction();
        return keyboardShortcuts;
    }

    /**
     * Creates keyboard shortcut table
     *
     * @param db is the writable database used to create the table
     */
    void createTable(SQLiteDatabase db) {
        StringBuilder table = new StringBuilder();
        table.append("CREATE TABLE IF NOT EXISTS keyboard_shortcuts ("); //$NON-NLS-1$
        table.append("_id INTEGER, "); //$NON-NLS-1$
        table.append("key INTEGER NOT NULL, "); //$NON-NLS-1$
        table.append("key_modifier TEXT NOT NULL, "); //$NON-NLS-1$
        table.append("seed INTEGER NOT NULL, "); //$NON-NLS-1$
        table.append("modified INTEGER NOT NULL, "); //$NON-NLS-1$
        table.append("shortcut_type TEXT NOT NULL, "); //$NON-NLS-1$
        table.append("user_serial_number INTEGER NOT NULL, "); //$NON-NLS-1$
        table.append("action_override TEXT, "); //$NON-NLS-1$
        table.append("intent TEXT NOT NULL, "); //$NON-NLS-1$
        table.append("label TEXT NOT NULL, ");
        table.append("icon BLOB, ");
        // One shortcut per key and modifier combination. Both writeRow's replace and deleteRow
        // rely on this key.
        table.append("PRIMARY KEY (key,key_modifier))");
        db.execSQL(table.toString()); //$NON-NLS-1$
    }

    /**
     * Removes the provided shortcuts from the database.
     */
    void deleteShortcuts(ShortcutEntry... shortcuts) {
        if (shortcuts == null || shortcuts.length == 0) {
            return;
        }

        LauncherDatabaseHelper launcherDatabaseHelper = LauncherDatabaseHelper.getInstance();
        SQLiteDatabase db = launcherDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        // All deletions share one transaction. Any failure rolls them all back, and the backup is
        // notified only after success.
        try {
            for (ShortcutEntry shortcutEntry : shortcuts) {
                deleteRow(db, shortcutEntry.key, shortcutEntry.keyType);
            }
            db.setTransactionSuccessful();
            launcherDatabaseHelper.backupManager.dataChanged();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the system default shortcuts to the database table.
     */
    void populateDefaults(SQLiteDatabase db) {
        List<ShortcutEntry> shortcuts = new ArrayList<>();
        Context appContext = LauncherApplication.getContext();

        // Iterate over and add defaults which are resolvable by the apps installed on the device
        for (DefaultShortcut defaultShortcut : DefaultShortcut.values()) {
            Intent requestedIntent = defaultShortcut.shortcutType.createIntent();
            String shortcutLabel = appContext.getString(defaultShortcut.labelResId);

            ShortcutEntry defaultEntry = ShortcutEntry.createWithDefaults(null, defaultShortcut.keyType, defaultShortcut.getDefaultKey(appContext),
                    true, defaultShortcut.shortcutType, shortcutLabel, null, requestedIntent, null);

            if (defaultEntry.isResolvable(appContext)) {
                shortcuts.add(defaultEntry);
            }
        }
        if (!shortcuts.isEmpty()) {
            for (ShortcutEntry defaultShortcut : shortcuts) {
                writeRow(db, defaultShortcut);
            }
        }
    }

    /**
     * Writes to database table for the given shortcuts
     */
    void saveShortcuts(ShortcutEntry... shortcuts) {
        if (shortcuts == null || shortcuts.length == 0) {
            return;
        }

        LauncherDatabaseHelper launcherDatabaseHelper = LauncherDatabaseHelper.getInstance();
        SQLiteDatabase db = launcherDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        // All rows are written in one transaction, so a failure leaves none of them saved.
        try {
            for (ShortcutEntry shortcutEntry : shortcuts) {
                writeRow(db, shortcutEntry);
            }
            db.setTransactionSuccessful();
            launcherDatabaseHelper.backupManager.dataChanged();
        }
        finally {
            db.endTransaction();
        }
        launcherDatabaseHelper.backupManager.dataChanged();
    }
}
