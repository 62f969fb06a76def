package com.garrobex.common.database;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Base64;
import android.util.Log;

import com.garrobex.common.Logger;
import com.garrobex.common.database.BackupProtos.LauncherItem;
import com.garrobex.common.database.BackupProtos.LayoutBackup;
import com.garrobex.common.database.BackupProtos.PageLayout;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides backup support for the launcher database tables.
 */
public class DatabaseBackupHelper implements BackupHelper {

  /**
   * These bytes open every state file. readState compares them before it trusts the length that
   * follows.
   */
  private static final byte[] MAGIC =
      new byte[] { (byte) 'B', (byte) 'B', (byte) 'L' };

  /** Time of the previous backup, taken from the old state. */
  private long m_lastBackupTime = 0;

  private ArrayList<PageLayout> m_newKeys = null;
  private final BackupData m_backupData;

  /**
   * A mapping of content type identifiers to the accessors that actually
   * extract the data.
   */
  private static HashMap<Integer, TableDescriptor> m_tablesById = null;

  /**
   * Describes a backed up table and how its rows are converted to and from
   * backup items.
   */
  private abstract static class TableDescriptor {
    /**
     * The internal id used for this table.
     */
    public int id = -1;

    public String tableName;

    public TableDescriptor(int id, String name) {
      this.id = id;
      this.tableName = name;
    }

    /**
     * This must put back every column that readItem reads, under the same LauncherItem field. The
     * fields carry different columns in each table.
     */
    public abstract ContentValues toContentValues(LauncherItem item);

    /**
     * Columns are read by position in getColumns order, so reordering getColumns requires changing
     * these indexes too. The keyboard_shortcuts table reads by name instead.
     */
    public abstract LauncherItem readItem(Cursor c);

    public abstract String[] getColumns();

    /**
     * Returns every row of the table with only the getColumns columns, unfiltered and unordered.
     * The caller must close the cursor.
     */
    public Cursor query() {
      String[] projection = getColumns();

      return LauncherDatabaseHelper.getInstance().getReadableDatabase()
          .query(this.tableName,
              projection,
              null,
              null,
              null,
              null,
              null,
              null);
    }
  }

  /**
   * Build an instance of the backup helper.
   * 
   * @param backupData
   *          The shared backup data.
   */
  public DatabaseBackupHelper(BackupData backupData) {
    m_backupData = backupData;
    m_newKeys = new ArrayList<PageLayout>();
    // The table map is static, so the first constructed helper builds it and later instances share
    // it.
    if (m_tablesById == null) {
      m_tablesById = createTables();
    }
  }

  /**
   * Here is where we format the backup keys.
   * 
   * @param timeStamp
   *          The id of the record.
   * @param type
   *          The table id.
   * @return The encoded key.
   */
  private String buildKey(long timeStamp, int type) {
    // The record id goes into the timestamp field and the table id into type. backupTable builds
    // its keys the same way, so keys for the same record compare equal.
    PageLayout key = new PageLayout();
    key.timestamp = timeStamp;
    key.type = type;
    return encodeKey(key);
  }

  /**
   * @param key
   *          The key to encode.
   * @return The Base64 encoded key.
   */
  private String encodeKey(PageLayout key) {
    // NO_WRAP keeps the key on one line with no trailing newline, so equal keys always encode to
    // the same string. decodeKey must use the same flag.
    return Base64.encodeToString(com.google.protobuf.nano.MessageNano.toByteArray(key), Base64.NO_WRAP);
  }

  /**
   * Decodes a backup key.
   * 
   * @param key
   *          The item key
   * @return The decoded key item, or null if it could not be decoded.
   */
  private PageLayout decodeKey(String key) {
    // A key that does not parse gives null, and restoreEntity then skips the entity.
    byte[] data = Base64.decode(key, Base64.NO_WRAP);

    PageLayout packageKey = new PageLayout();

    try {
      com.google.protobuf.nano.MessageNano.mergeFrom(packageKey, data);
    } catch (com.google.protobuf.nano.InvalidProtocolBufferNanoException e) {
      Log.e("DatabaseBackupHelper", "Failed to decode key to header", e);
      packageKey = null;
    }
    return packageKey;
  }

  /**
   * Method to fetch the list of elements backed up for a given content type.
   * 
   * @param lastSet
   *          the most recent known backup
   * @param type
   *          The content type we are interested in.
   * @return An ArrayList of the ids of the items from this type in the
   *         previous backup
   */
  private ArrayList<Long> getIdsOfType(LayoutBackup lastSet, int type) {
    // This is a linear scan over all previous keys, keeping only those of the given table.
    ArrayList<Long> idList = new ArrayList<Long>();

    for (PageLayout key : lastSet.entries) {
      if (key.type == type) {
        idList.add(key.timestamp);
      }
    }
    return idList;
  }

  /**
   * Factory for the tables we support.
   * 
   * @return an initialized id to table operations accessor.
   */
  private HashMap<Integer, TableDescriptor> createTables() {
    HashMap<Integer, TableDescriptor> tables = new HashMap<Integer, TableDescriptor>();

    // These numeric ids are stored in every backup key and state file. Changing one would stop old
    // backups from matching their table. Each map key must equal the descriptor's own id.
    tables.put(1,
        new TableDescriptor(1,
            "panel_types") {

          @Override
          public ContentValues toContentValues(LauncherItem item) {
            ContentValues values = new ContentValues();
            values.put("panel_type_id", item.itemId);
            values.put("desc", item.title);
            // sortOrder carries the modified column in each table that has one. backupTable
            // compares it with the previous backup time.
            values.put("modified", item.sortOrder);

            return values;
          }

          @Override
          public LauncherItem readItem(Cursor c) {
            LauncherItem item = new LauncherItem();
            item.itemId = c.getLong(0);
            item.title = c.getString(1);
            item.sortOrder = c.getLong(2);

            return item;
          }

          @Override
          public String[] getColumns() {
            return new String[] { "panel_type_id",
                "desc",
                "modified" };
          }
        });

    tables.put(2,
        new TableDescriptor(2,
            "panel_collections") {

          @Override
          public ContentValues toContentValues(LauncherItem item) {
            ContentValues values = new ContentValues();
            values.put("collection_id", item.itemId);
            values.put("panel_type_id",
                item.containerId);
            values.put("modified", item.sortOrder);

            return values;
          }

          @Override
          public LauncherItem readItem(Cursor c) {
            LauncherItem item = new LauncherItem();
            item.itemId = c.getLong(0);
            item.containerId = c.getLong(1);
            item.sortOrder = c.getLong(2);
            return item;
          }

          @Override
          public String[] getColumns() {
            return new String[] { "collection_id",
                "panel_type_id",
                "modified" };
          }
        });

    tables.put(
        3,
        new TableDescriptor(3,
            "panels") {

          @Override
          public ContentValues toContentValues(LauncherItem item) {
            ContentValues values = new ContentValues();
            values.put("panel_id", item.itemId);
            // sticky and sticky_hint are not backed up, so restored panels always get false and an
            // empty hint.
            values.put("sticky", false);
            values.put("sticky_hint", "");
            values.put("collection_id",
                item.containerId);
            values.put("panel_index", item.itemType);
            values.put("modified", item.sortOrder);

            return values;
          }

          @Override
          public LauncherItem readItem(Cursor c) {
            LauncherItem item = new LauncherItem();
            item.itemId = c.getLong(0);
            item.containerId = c.getLong(1);
            item.itemType = c.getInt(2);
            item.sortOrder = c.getLong(3);

            return item;
          }

          @Override
          public String[] getColumns() {
            return new String[] { "panel_id",
                "collection_id",
                "panel_index",
                "modified" };
          }
        });

    tables.put(
        4,
        new TableDescriptor(4,
            "viewables") {

          @Override
          public ContentValues toContentValues(LauncherItem item) {
            ContentValues values = new ContentValues();
            values.put("viewable_id", item.itemId);
            values.put("panel_id", item.containerId);
            // The field names do not match the columns (spanX holds row, cellX holds row_span).
            // Only the pairing with readItem has to stay the same.
            values.put("row", item.spanX);
            values.put("column", item.spanY);
            values.put("row_span", item.cellX);
            values.put("column_span", item.cellY);

            /* CHECKSTYLE:OFF */
						if (item.packageName.equals("")) {
							values.putNull("label");
						} else {
							values.put("label", item.packageName);
						}

						if (item.iconBytes.equals(com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES)) {
							values.putNull("icon");
						} else {
							values.put("icon", item.iconBytes);
						}
            /* CHECKSTYLE:ON */

            values.put("modified", item.sortOrder);

            return values;
          }

          @Override
          public LauncherItem readItem(Cursor c) {
            LauncherItem item = new LauncherItem();
            item.itemId = c.getLong(0);
            item.containerId = c.getLong(1);
            item.spanX = c.getInt(2);
            item.spanY = c.getInt(3);
            item.cellX = c.getInt(4);
            item.cellY = c.getInt(5);

            // A NULL label or icon becomes an empty placeholder in the item, and toContentValues
            // turns the placeholder back into NULL. That way NULL survives a round trip.
            String label = c.getString(6);
            if (label == null) {
              item.packageName = "";
            } else {
              item.packageName = label;
            }

            byte[] image = c.getBlob(7);
            if (image == null) {
              item.iconBytes = com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES;
            } else {
              item.iconBytes = image;
            }

            item.sortOrder = c.getLong(8);

            return item;
          }

          @Override
          public String[] getColumns() {
            return new String[] {
                "viewable_id",
                "panel_id",
                "row",
                "column",
                "row_span",
                "column_span",
                "label",
                "icon",
                "modified" };
          }
        });

    tables.put(5,
        new TableDescriptor(5,
            "shortcuts") {

          @Override
          public ContentValues toContentValues(LauncherItem item) {
            ContentValues values = new ContentValues();
            values.put("viewable_id", item.itemId);
            values.put("intent", item.className);
            values.put("serial_number", item.rowId);
            values.put("app_widget_id", item.modifiedAt);
            // app_widget_id travels in modifiedAt. A nonzero widget id marks the shortcut for
            // widget restore.
            if (item.modifiedAt != 0L) {
              values.put("restore_widget", 1);
            } else {
              values.put("restore_widget", 0);
            }
            values.put("badge_disabled", item.locked);
            values.put("is_promised", item.pinned);
            values.put("modified", item.sortOrder);
            // on_sdcard is not backed up, so restored shortcuts always get false.
            values.put("on_sdcard", false);

            return values;
          }

          @Override
          public LauncherItem readItem(Cursor c) {
            LauncherItem item = new LauncherItem();
            item.itemId = c.getLong(0);
            item.className = c.getString(1);
            item.rowId = c.getLong(2);
            item.modifiedAt = c.getLong(3);
            item.locked = (c.getInt(4) == 1);
            item.pinned = (c.getInt(5) == 1);
            item.sortOrder = c.getLong(6);

            return item;
          }

          @Override
          public String[] getColumns() {
            return new String[] {
                "viewable_id",
                "intent",
                "serial_number",
                "app_widget_id",
                "badge_disabled",
                "is_promised",
                "modified" };
          }
        });

    tables.put(6,
        new TableDescriptor(6,
            "folders") {

          @Override
          public ContentValues toContentValues(LauncherItem item) {
            ContentValues values = new ContentValues();
            values.put("viewable_id", item.itemId);
            values.put("collection_id",
                item.createdAt);
            values.put("modified", item.sortOrder);

            return values;
          }

          @Override
          public LauncherItem readItem(Cursor c) {
            LauncherItem item = new LauncherItem();
            item.itemId = c.getLong(0);
            item.createdAt = c.getLong(1);
            item.sortOrder = c.getLong(2);

            return item;
          }

          @Override
          public String[] getColumns() {
            return new String[] { "viewable_id",
                "collection_id",
                "modified" };
          }
        });

    tables.put(
        7,
        new TableDescriptor(7,
            "widgets") {

          @Override
          public ContentValues toContentValues(LauncherItem item) {
            ContentValues values = new ContentValues();
            values.put("viewable_id", item.itemId);
            values.put("app_widget_id", item.modifiedAt);
            values.put("component_name",
                item.intentUri);
            values.put("serial_number", item.rowId);
            values.put("modified", item.sortOrder);
            // Every restored widget is marked for widget restore, unlike shortcuts, which are
            // marked only when they have a widget id.
            values.put("restore_widget", 1);

            return values;
          }

          @Override
          public LauncherItem readItem(Cursor c) {
            LauncherItem item = new LauncherItem();
            item.itemId = c.getLong(0);
            item.modifiedAt = c.getLong(1);
            item.intentUri = c.getString(2);
            item.rowId = c.getLong(3);
            item.sortOrder = c.getLong(4);

            return item;
          }

          @Override
          public String[] getColumns() {
            return new String[] { "viewable_id",
                "app_widget_id",
                "component_name",
                "serial_number",
                "modified" };
          }
        });

    tables.put(
        8,
        new TableDescriptor(8,
            "keyboard_shortcuts") {

          @Override
          public ContentValues toContentValues(LauncherItem item) {
            ContentValues values = new ContentValues();
            values.put(BaseColumns._ID, item.itemId);
            values.put("key", item.rank);
            values.put("key_modifier", item.notes);
            values.put("seed", item.visible);
            values.put("modified", item.sortOrder);
            values.put("user_serial_number", item.rowId);
            values.put("shortcut_type", item.tag);
            values.put("intent", item.className);

            /* CHECKSTYLE:OFF */
						if (item.category.equals("")) {
							values.putNull("action_override");
						} else {
							values.put("action_override", item.category);
						}

						if (item.packageName.equals("")) {
							values.putNull("label");
						} else {
							values.put("label", item.packageName);
						}

						if (item.iconBytes.equals(com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES)) {
							values.putNull("icon");
						} else {
							values.put("icon", item.iconBytes);
						}
            /* CHECKSTYLE:ON */

            return values;
          }

          @Override
          public LauncherItem readItem(Cursor c) {
            LauncherItem item = new LauncherItem();
            // This table reads its columns by name, so its getColumns order may change freely.
            item.itemId = c.getLong(c
                .getColumnIndex(BaseColumns._ID));
            item.rank = c.getInt(c
                .getColumnIndex("key"));
            item.notes = c.getString(c
                .getColumnIndex("key_modifier"));
            // seed holds a boolean, so 1 reads as true and any other value as false.
            item.visible = (c.getInt(c
                .getColumnIndex("seed")) == 1);
            item.sortOrder = c.getLong(c
                .getColumnIndex("modified"));
            item.rowId = c.getLong(c
                .getColumnIndex("user_serial_number"));
            item.tag = c.getString(c
                .getColumnIndex("shortcut_type"));
            item.className = c.getString(c
                .getColumnIndex("intent"));

            // A NULL action_override or label becomes an empty string here, and toContentValues
            // maps the empty string back to NULL.
            String actionOverride = c.getString(c
                .getColumnIndex("action_override"));
            if (actionOverride == null) {
              item.category = "";
            } else {
              item.category = actionOverride;
            }

            String label = c.getString(c
                .getColumnIndex("label"));
            if (label == null) {
              item.packageName = "";
            } else {
              item.packageName = label;
            }

            byte[] icon = c.getBlob(c
                .getColumnIndex("icon"));
            if (icon == null) {
              item.iconBytes = com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES;
            } else {
              item.iconBytes = icon;
            }

            return item;
          }

          @Override
          public String[] getColumns() {
            return new String[] {
                BaseColumns._ID,
                "key",
                "key_modifier",
                "seed",
                "modified",
                "user_serial_number",
                "shortcut_type",
                "intent",
                "action_override",
                "label",
                "icon"
            };
          }
        });

    tables.put(9,
        new TableDescriptor(9,
            "appearances") {

          @Override
          public ContentValues toContentValues(LauncherItem item) {
            ContentValues values = new ContentValues();
            values.put("appearance_id", item.itemId);
            values.put("component_name",
                item.intentUri);
            values.put("serial_number", item.rowId);
            values.put("label", item.packageName);
            values.put("hidden", item.lastUsed);

            return values;
          }

          @Override
          public LauncherItem readItem(Cursor c) {
            LauncherItem item = new LauncherItem();
            item.itemId = c.getLong(0);
            item.intentUri = c.getString(1);
            item.rowId = c.getLong(2);
            item.packageName = c.getString(3);
            item.lastUsed = c.getLong(4);

            return item;
          }

          @Override
          public String[] getColumns() {
            return new String[] { "appearance_id",
                "component_name",
                "serial_number",
                "label",
                "hidden" };
          }
        });

    return tables;
  }

  /**
   * Get the initial state record from local storage.
   * 
   * @param oldState
   *          ParcelFileDescriptor to an input stream of the old key-state set
   * @return the LayoutBackup represented by the state file
   */
  private LayoutBackup readState(ParcelFileDescriptor oldState) {
    LayoutBackup lastSet = new LayoutBackup();

    if (oldState != null) {
      FileInputStream instream = new FileInputStream(
          oldState.getFileDescriptor());
      try {
        // The header is the three magic bytes plus a four-byte length, 7 bytes in all. Anything
        // shorter is treated as having no previous state.
        final int expectedHeaderLength = MAGIC.length + 4;

        /*
         * Figure out how much data we have.
         * If we think we have at least as much as we would expect, read it.
         */
        if (instream.available() >= expectedHeaderLength) {

          byte[] magicLength = new byte[MAGIC.length];
          instream.read(magicLength, 0, magicLength.length);
          if ((magicLength[0] == MAGIC[0]) &&
              (magicLength[1] == MAGIC[1]) &&
              (magicLength[2] == MAGIC[2])) {

            byte[] binLength = new byte[4];
            instream.read(binLength, 0, binLength.length);
            // ByteBuffer reads big-endian by default, which matches putInt in writeState. For
            // example, a 300-byte payload has the length bytes 00 00 01 2C.
            int intLength = ByteBuffer.wrap(binLength).getInt();

            /* Read the serialized state in blocks. */
            byte[] payload = new byte[intLength];

            int totalRead = 0;
            while (totalRead < intLength) {
              int remainder = intLength - totalRead;
              // The payload is read in blocks of at most 1024 bytes. For example, a length of 2500
              // is read as 1024, 1024 and 452.
              int blockSize = (remainder > 1024) ? 1024 : remainder;
              int readThisTime = instream.read(
                  payload, totalRead, blockSize);
              if (readThisTime < 0) {
                throw new IOException("State file ended before its stored length");
              }
              totalRead += readThisTime;
            }

            Log.d("DatabaseBackupHelper", "Read: " + totalRead + " bytes");
            /* Decode the state. */
            com.google.protobuf.nano.MessageNano.mergeFrom(lastSet, payload);

          } else {
            Log.w("DatabaseBackupHelper", "Missing BBL header");
          }
        } else {
          Log.d("DatabaseBackupHelper", "No previous state information");
        }
      } catch (com.google.protobuf.nano.InvalidProtocolBufferNanoException ce) {
        Log.w("DatabaseBackupHelper", "Failed to read old state", ce);
      } catch (IOException io) {
        Log.e("DatabaseBackupHelper", "Failed reading input stream", io);
      } finally {
        try {
          instream.close();
        } catch (IOException close) {
          Log.e("DatabaseBackupHelper", "Failed closing input stream", close);
        }
      }
    }
    /* Even on failure return a state object. */
    return lastSet;
  }

  /**
   * Write the given state to local storage.
   * 
   * @param newState
   *          ParcelFileDescriptor to write the state to.
   * @param newSet
   *          The state to write.
   */
  private void writeState(ParcelFileDescriptor newState, LayoutBackup newSet) {

    FileOutputStream outstream = new FileOutputStream(
        newState.getFileDescriptor());
    try {
      byte[] serial = com.google.protobuf.nano.MessageNano.toByteArray(newSet);

      /*
       * Introduce a header to the output stream so that we can check the validity
       * of the file next time around: the magic and the length of the data stream.
       */
      byte[] intLength = ByteBuffer.allocate(4).putInt(serial.length).array();
      // The order here (magic, length, payload) must match the order readState checks and reads
      // them in.
      outstream.write(MAGIC);
      outstream.write(intLength);
      outstream.write(serial);

      Log.d("DatabaseBackupHelper", "Wrote: " + serial.length + " bytes");

    } catch (IOException io) {
      Log.e("DatabaseBackupHelper", "Failed writing new state", io);
    } finally {
      try {
        outstream.close();
      } catch (IOException close) {
        Log.e("DatabaseBackupHelper", "Failed closing output stream", close);
      }
    }
  }

  private void insertRecord(TableDescriptor table, LauncherItem item) {
    SQLiteDatabase db =
        LauncherDatabaseHelper.getInstance().getWritableDatabase();

    // The row is inserted with its backed-up primary id, not a new one.
    ContentValues values = table.toContentValues(item);
    db.insert(table.tableName, null, values);
  }

  /**
   * Backup a table to the output. Only records that are new or modified
   * since the last backup are written, and keys of records that no longer
   * exist are deleted.
   * 
   * @param oldIds
   *          The ids of this table in the previous backup (may be empty)
   * @param data
   *          The data accessor for the output stream
   * @param keys
   *          Receives the keys of all records of this table
   * @param table
   *          The table we're backing up
   */
  private void backupTable(ArrayList<Long> oldIds,
                           BackupDataOutput data,
                           ArrayList<PageLayout> keys,
                           TableDescriptor table) {

    Cursor allRecords = table.query();

    ArrayList<Long> updated = new ArrayList<Long>(allRecords.getCount());

    try {
      while (allRecords.moveToNext()) {
        LauncherItem item = table.readItem(allRecords);
        if (item == null) {
          Logger.debugMessage("Null payload.");
        }

        PageLayout key = new PageLayout();
        key.timestamp = item.itemId;
        key.type = table.id;
        // Every existing row's key is collected unless writing it fails, so the new state lists
        // all backed up rows. The next pass relies on that list to tell new rows from old ones.
        keys.add((key));

        /* Write only when there is a change since last backup. */
        if (!oldIds.contains(item.itemId) ||
            item.sortOrder > m_lastBackupTime) {
          byte[] serial = com.google.protobuf.nano.MessageNano.toByteArray(item);

          try {
            data.writeEntityHeader(encodeKey(key), serial.length);
            data.writeEntityData(serial, serial.length);
          } catch (IOException io) {
            Log.e("DatabaseBackupHelper", "Error writing panel type id", io);
            keys.remove(key);
          }
        }
        updated.add(item.itemId);
      }
    } finally {
      // The cursor is closed even if reading a row throws.
      allRecords.close();
    }

    /* Delete unwanted records. */
    deleteStaleKeys(oldIds, updated, table.id, data);
  }

  /**
   * Delete keys that were not copied this pass.
   * 
   * @param oldState
   *          The ids in the old backup state.
   * @param currentState
   *          The ids of the current backup pass.
   * @param type
   *          The table id of these keys.
   * @param data
   *          The data accessor for the output stream
   */
  private void deleteStaleKeys(ArrayList<Long> oldState,
                               ArrayList<Long> currentState,
                               int type,
                               BackupDataOutput data) {
    // Ids from the previous state that this pass did not see belong to deleted rows, so their keys
    // are removed from the backup.
    for (long id : oldState) {
      if (!currentState.contains(id)) {
        String key = buildKey(id, type);

        try {
          // A data size of -1 tells the backup transport to delete this key. The key is built the
          // same way backupTable builds it, so it matches the key written earlier.
          data.writeEntityHeader(key, -1);
        } catch (IOException io) {
          Log.e("DatabaseBackupHelper", "Could not delete old key", io);
        }
      }
    }
  }

  @Override
  public void performBackup(ParcelFileDescriptor oldState,
                            BackupDataOutput data,
                            ParcelFileDescriptor newState) {
    Logger.debugMessage("Start Backup");

    long startTime = System.currentTimeMillis();

    LayoutBackup lastSet = readState(oldState);
    LayoutBackup currentSet = new LayoutBackup();
    ArrayList<PageLayout> allKeys = new ArrayList<PageLayout>();

    /*
     * Preserve the time of the previous backup. Records that have not
     * changed since then are not written again.
     */
    m_lastBackupTime = lastSet.savedAt;

    for (Map.Entry<Integer, TableDescriptor> tableEntry : m_tablesById
        .entrySet()) {
      int id = tableEntry.getKey();
      TableDescriptor desc = tableEntry.getValue();

      // With no previous state, this list is empty and every row of the table counts as new.
      ArrayList<Long> previousRun = getIdsOfType(lastSet, id);
      backupTable(previousRun, data, allKeys, desc);
    }

    /*
     * The "savedAt" field contains the start time of this backup.
     */
    currentSet.version = 2;
    // startTime was taken before any table was read, so a row modified while this pass runs has a
    // modified time above savedAt and is written again on the next backup. For example, if the
    // pass starts at 5000 and a row changes at 5003, the next pass sees 5003 > 5000.
    currentSet.savedAt = startTime;

    currentSet.entries = allKeys
        .toArray(new PageLayout[allKeys.size()]);

    writeState(newState, currentSet);
  }

  /**
   * Restore a single entity.
   */
  @Override
  public void restoreEntity(BackupDataInputStream data) {
    // Entities are ignored while the shared backup data reports a wipe. Their keys are not
    // recorded either.
    if (m_backupData.getWiping()) {
      // Don't restore during wipe operation
      return;
    }

    PageLayout packageKey = decodeKey(data.getKey());
    if (packageKey != null) {
      // The key is recorded as soon as it decodes, before its payload is read.
      m_newKeys.add(packageKey);

      int size = data.size();
      byte[] payload = new byte[size];
      try {
        /* Read the payload and decode it. */
        data.read(payload);

        LauncherItem item = new LauncherItem();
        com.google.protobuf.nano.MessageNano.mergeFrom(item, payload);
        // The key's type picks the table the payload is inserted into.
        insertRecord(m_tablesById.get(packageKey.type), item);
      } catch (IOException io) {
        Log.e("DatabaseBackupHelper", "Failed to read payload", io);
      }
    }
  }

  @Override
  public void writeNewStateDescription(ParcelFileDescriptor newState) {
    Logger.debugMessage("Write new backup state");
    LayoutBackup stateManager = new LayoutBackup();
    // A savedAt of 0 makes the first backup after a restore treat every restored row with a
    // modified time above 0 as changed, so all of them are sent again.
    stateManager.savedAt = 0L;
    // Only keys that decoded during restore are recorded. They become the previous state that the
    // first backup after the restore compares against.
    stateManager.entries = m_newKeys
        .toArray(new PageLayout[m_newKeys.size()]);

    writeState(newState, stateManager);

    // The keys are cleared so that a later restore with this helper starts from an empty list.
    m_newKeys.clear();
  }

};
