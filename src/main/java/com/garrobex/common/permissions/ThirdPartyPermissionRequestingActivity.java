/*
 * Asks for the permissions in the "feature_permission_info" extra and, once all are granted,
 * starts the Intent held in the "intent" extra. The target is started without URI-grant flags. It
 * is skipped if it resolves to an unexported activity in this app's own package.
 */
package com.garrobex.common.permissions;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.garrobex.common.Logger;

/**
 * Request the required permissions and then launch the indicated third-party activity.
 */
public class ThirdPartyPermissionRequestingActivity extends PermissionRequestingActivity {
    /**
     * Runs only after every requested permission is granted. Finishes in every case.
     */
    @Override
    protected void onPermissionsGranted() {
        @SuppressWarnings("ConstantConditions")
        final Parcelable intentParcel = getIntent().getParcelableExtra("intent");
        if (intentParcel instanceof Intent) {
            final Intent target = (Intent) intentParcel;
            // Clears the four URI-grant flags and keeps all other flags, so the intent is started
            // without them whatever the caller set.
            target.setFlags(target.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            try {
                if (isNonExportedOwnActivity(target)) {
                    Logger.warnMessage("not starting non-exported activity - " + target);
                }
                else {
                    startActivity(target);
                }
            }
            catch (RuntimeException ex) {
                // ActivityNotFoundException and SecurityException from startActivity are
                // RuntimeExceptions and end up here.
                Logger.errorWithThrowable("could not start activity - " + getIntent(), ex);
            }
            finally {
                finish();
            }
        } else {
            // Nothing to start: without this the invisible activity would stay open.
            Logger.warnMessage("no intent to start - " + getIntent());
            finish();
        }
    }

    /**
     * Returns true only when the intent resolves to an activity in this package that is not
     * exported. An intent that does not resolve returns false and is passed to startActivity,
     * which then throws into the catch.
     */
    private boolean isNonExportedOwnActivity(Intent intent) {
        final ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo != null
                && getPackageName().equals(info.activityInfo.packageName)
                && !info.activityInfo.exported;
    }

    @Override
    public PermissionRequest getPermissionRequest() {
        // A missing or differently typed extra yields null, which makes the helper post
        // RESULT_ABORT and the activity finish.
        @SuppressWarnings("ConstantConditions")
        final Parcelable extra = getIntent().getParcelableExtra("feature_permission_info");
        if (extra instanceof PermissionRequest) {
            return (PermissionRequest) extra;
        }
        else {
            return null;
        }
    }
}
