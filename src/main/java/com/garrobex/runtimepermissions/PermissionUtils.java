package com.garrobex.runtimepermissions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Stateless permission utility methods.
 */
abstract class PermissionUtils {

    /**
     * Finds given permission name in the list of permissions and returns reference to it.
     *
     * @param permissions the list of permissions.
     * @param name        the name of permission to be retrieved.
     * @return the permission entry, or null if not found.
     */
    static Permission findPermission(List<Permission> permissions, String name) {
        // Linear search that returns the first entry whose name matches exactly (case-sensitive),
        // or null if none does.
        Preconditions.checkNotNull(permissions);
        Preconditions.checkNotNull(name);
        for (int i = 0; i < permissions.size(); ++i) {
            Permission entry = permissions.get(i);
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Opens application setting page from system settings.
     */
    static void openAppSettings(Uri packageUri, Context context) {
        Preconditions.checkNotNull(context);
        try {
            // Opens this app's details page in a new task. FLAG_ACTIVITY_NEW_TASK is needed when
            // the context is not an Activity. The task is cleared and kept out of recents.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // If nothing handles the details page, opens the list of all applications instead. An
            // ActivityNotFoundException from this second start reaches the caller.
            Intent fallback = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            fallback.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(fallback);
        }
    }

    /**
     * Helper method to check if the granted results are actually giving permission or not.
     *
     * @param grantResults the reference to the grant results array.
     *
     * @return true if all grant results are {@link android.content.pm.PackageManager#PERMISSION_GRANTED} or
     * false otherwise.
     */
    static boolean allGranted(int[] grantResults) {
        Preconditions.checkNotNull(grantResults);
        // An empty array, as delivered when a request is interrupted, counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts list of permissions to array of permission names.
     *
     * @param permissions the list of permission references.
     *
     * @return converted array of names.
     */
    static String[] toNames(List<Permission> permissions) {
        Preconditions.checkNotNull(permissions);
        // Names keep the list order, so index i in a grant-results array refers to
        // permissions.get(i).
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; ++i) {
            names[i] = permissions.get(i).getName();
        }
        return names;
    }
}
