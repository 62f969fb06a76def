/*
 * Backup agent that saves and restores the launcher's preferences and database through Android's
 * helper-based backup. onCreate() registers a shared-preferences helper under the key "prefs" for
 * three preference files, and a DatabaseBackupHelper under the key "db". The base class then
 * passes each restored entity to the helper with the matching key. onRestore() clears all tables
 * before the restore starts and refreshes the database caches once it ends, on both of its
 * branches.
 */
package com.garrobex.common.database;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.common.Logger;

import java.io.IOException;

/**
 * Backup agent for the launcher.
 *
 */
public class BackupData extends BackupAgentHelper {
    private static final String LOG_TAG = "BackupData";
    /**
     * True only while super.onRestore() runs in the unsupported-version branch; getWiping() reads
     * it.
     */
    private boolean wiping;
    
    public boolean getWiping() {
    	return wiping;
    }
    
    // Allocate helpers and add them to the backup agent
    @Override
    public void onCreate() {
        
        Logger.infoMessage("backup agent helper created");
        
        super.onCreate();
        
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, "com.garrobex.BlackBerryLauncher.LauncherPrefs", "com.garrobex.blackberrylauncher_preferences",  "tutorial_preferences");
        addHelper("prefs", prefs);

        DatabaseBackupHelper db = new DatabaseBackupHelper(this);
        addHelper("db", db);
    }
    
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        Logger.infoMessage("restoring backup");
        LauncherDatabaseHelper dbh = LauncherDatabaseHelper.getInstance();
        // Tables are emptied before any helper runs, so the restore starts from empty tables
        // whichever branch is taken.
        dbh.resetAllTables();
        // Version codes below 1 cannot be restored; the restored data is wiped
        if (appVersionCode < 1) {
            Logger.errorMessage(String.format("Unsupported appVersionCode %d for restore; wiping", appVersionCode));
            
            wiping = true;
            super.onRestore(data, appVersionCode, newState);
            wiping = false;

            // After a wiped restore, the app is flagged for first launch, and default collection
            // types and keyboard shortcuts are put back into the emptied tables. The flag is
            // skipped when the base context is null.
            if (getBaseContext() != null) {
                LauncherPreferences.getInstance(getBaseContext()).setFirstLaunch(true);
            }
            dbh.populateCollectionTypes();
            dbh.populateKeyboardShortcuts();       
        } else {
            Logger.infoMessage("restoring data (might still be from invalid backup)");
            super.onRestore(data, appVersionCode, newState);
        }
        dbh.refreshCaches();

    }
}
