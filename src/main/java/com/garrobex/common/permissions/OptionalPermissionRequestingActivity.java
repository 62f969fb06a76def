/*
 * A permission-requesting activity whose only work, once the permissions are granted, is to close
 * itself. Its request comes from the intent's "feature_permission_info" extra.
 */
package com.garrobex.common.permissions;

import android.os.Parcelable;

public class OptionalPermissionRequestingActivity extends PermissionRequestingActivity {
    @Override
    protected void onPermissionsGranted() {
        finish();
    }

    @Override
    public PermissionRequest getPermissionRequest() {
        @SuppressWarnings("ConstantConditions")
        final Parcelable optionalPermissionRequest = getIntent().getParcelableExtra("feature_permission_info");
        // A missing or differently typed extra gives null.
        if (optionalPermissionRequest instanceof PermissionRequest) {
            return (PermissionRequest) optionalPermissionRequest;
        }
        else {
            return null;
        }
    }
}
