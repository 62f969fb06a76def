/*
 * Shows a one-field dialog for giving an app its own label, reached through start(), which puts
 * the component and user serial into the intent. onCreate looks the entry up in the app cache,
 * fills the field with the current label and uses the title as hint. OK trims the text, stores
 * null for an empty result and calls updateAppearance, which writes the cache's appearances and
 * posts a DataEvent for the entry. Any dismissal of the dialog finishes the activity.
 */
package com.garrobex.blackberrylauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.blackberrylauncher.events.DataEvent;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.common.database.LauncherDatabaseHelper;

/**
 * Lets the user give an app a label of their own (an empty label restores the app's title). The
 * label is kept in the app cache, stored in the appearances table and shown on the app's
 * shortcuts.
 */
public class AppAppearanceActivity extends Activity {

    private static final String EXTRA_COMPONENT = "com.garrobex.blackberrylauncher.appearance.COMPONENT_NAME";

    private static final String EXTRA_USER_SERIAL = "com.garrobex.blackberrylauncher.appearance.USER_SERIAL";

    private AlertDialog dialog;

    public static void start(Context context, ComponentName componentName, long userSerial) {
        final Intent intent = new Intent(context, AppAppearanceActivity.class);
        intent.putExtra(EXTRA_COMPONENT, componentName);
        intent.putExtra(EXTRA_USER_SERIAL, userSerial);
        // NEW_TASK lets a caller start this from a context that is not an activity;
        // EXCLUDE_FROM_RECENTS keeps the short-lived dialog out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Stores the appearance of the app's cache entry and shows it on the app's shortcuts. Does
     * nothing for an app the cache does not hold.
     */
    public static void updateAppearance(Context context, ComponentName componentName, long userSerial) {
        final AppCache appCache = LauncherApplication.getInstance().getAppCache();
        final AppCache.AppCacheEntry entry = appCache.getEntry(componentName, userSerial);
        if (entry == null) {
            Logger.warnMessage("No app entry for " + componentName + ", user " + userSerial);
            return;
        }
        // The whole cache is passed, not just this entry; the lookup above only guards against an
        // app the cache does not hold.
        LauncherDatabaseHelper.getInstance().saveAppearances(appCache);
        DataEvent.post(entry, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ComponentName componentName = getIntent().getParcelableExtra(EXTRA_COMPONENT);
        // A missing serial reads as 0, and the lookup is made with that value.
        final long userSerial = getIntent().getLongExtra(EXTRA_USER_SERIAL, 0);
        // A missing component skips the cache lookup and takes the same warn-and-finish path as an
        // unknown app.
        final AppCache.AppCacheEntry entry = componentName == null ? null
                : LauncherApplication.getInstance().getAppCache().getEntry(componentName, userSerial);
        if (entry == null) {
            Logger.warnMessage("No app entry for " + componentName + ", user " + userSerial);
            finish();
            return;
        }

        final EditText labelView = new EditText(this);
        labelView.setSingleLine(true);
        labelView.setText(entry.getLabel());
        // The hint shows the title while the field is empty, which is what a cleared label falls
        // back to.
        labelView.setHint(entry.getTitle());
        labelView.setSelectAllOnFocus(true);

        dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(entry.getTitle())
                .setView(labelView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Trimming makes an all-blank entry such as "   " empty, so it clears the
                        // label instead of storing spaces.
                        final String label = labelView.getText().toString().trim();
                        entry.setLabel(label.isEmpty() ? null : label);
                        // The entry was changed in place above, and updateAppearance looks up that
                        // same entry again by component and serial.
                        updateAppearance(AppAppearanceActivity.this, componentName, userSerial);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // The dialog is null when onCreate finished early.
        if (dialog != null) {
            // The listener is cleared first so this dismiss does not call finish() again on an
            // activity that is already being destroyed.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
