package com.garrobex.concierge;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.runtimepermissions.Permission;
import com.garrobex.runtimepermissions.PermissionListener;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;

import java.util.ArrayList;

/**
 * <p>Permission request activity for the permission wall flow.</p>
 *
 * <p>Reads the intent extras <code>EXTRA_PERMISSION_LIST</code>,
 * <code>EXTRA_SHOW_UPGRADE_RATIONALE</code>, <code>EXTRA_BBCI_ONLY</code> and
 * <code>EXTRA_CALLBACK_ACTIVITY</code>.</p>
 */
public final class ConciergePermissionRequestActivity extends Activity {

    private static final String LOG_TAG = "PermReqBaseActivity";
    /**
     * The retained fragment receives the permission callbacks. It is looked up by tag in onCreate.
     */
    private PermissionFragment permissionListener;

    /**
     * A fragment to get permission result callback.
     */
    public static class PermissionFragment extends Fragment implements
            AllPermissionsListener, PermissionListener {

        /**
         * Request the app permissions given in the activity intent.
         */
        @SuppressWarnings("unchecked")
        private void requestAppPermissions() {
            // Reached only from onAllPermissionsResult, after its check that the activity is
            // present.
            ConciergePermissionRequestActivity activity =
                    (ConciergePermissionRequestActivity) getActivity();
            ArrayList<Permission> permissions =
                    activity.getIntent().getParcelableArrayListExtra(
                            "EXTRA_PERMISSION_LIST");
            boolean showUpgradeRationale = activity.getIntent().getBooleanExtra(
                            "EXTRA_SHOW_UPGRADE_RATIONALE", false);

            // A rationale is always shown. Whether a denial finishes the request follows the
            // upgrade-rationale extra.
            PermissionRequest request =
                    new PermissionRequest.Builder(activity, permissions, this)
                            .setShowRationale(true)
                            .setFinishOnDeny(showUpgradeRationale)
                            .build();
            PermissionManager.requestPermissions(request);
        }

        @Override
        public void onAllPermissionsResult(AllPermissionsResult result) {
            Activity activity = getActivity();
            // The fragment is retained, so the result can arrive while no live activity is
            // attached. Acting then would touch a finishing or missing activity.
            if (activity == null || activity.isFinishing()) {
                Log.w(LOG_TAG, "Activity is not valid");
                return;
            }

            Intent activityIntent = activity.getIntent();

            if (result.hasAllPermissions()) {
                // Check if only BBCI permissions are requested.
                boolean bbciOnly = activityIntent.getBooleanExtra("EXTRA_BBCI_ONLY", false);
                boolean showUpgradeRationale = activityIntent.getBooleanExtra(
                        "EXTRA_SHOW_UPGRADE_RATIONALE", false);

                // A second request for the app permissions runs unless only BBCI permissions were
                // asked for. The upgrade-rationale extra forces the second request even then.
                if (!bbciOnly || showUpgradeRationale) {
                    Log.i(LOG_TAG, "BBCI essential permissions are granted."
                            + " Continue to request app permissions");

                    requestAppPermissions();
                } else {
                    Log.i(LOG_TAG, "BBCI essential permissions are granted.");
                    // Passing null is fine because onAllGranted does not read its argument.
                    onAllGranted(null);
                }

            } else {
                Log.w(LOG_TAG, "BBCI essential permissions are not granted.");
                // Passing nulls is fine because onRequired does not read its arguments.
                onRequired(null, null);
            }
        }

        @Override
        public void onAllGranted(PermissionRequest request) {
            ConciergePermissionRequestActivity activity =
                    (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.finishWithResult(true);
            }
        }

        @Override
        public void onRequired(PermissionRequest request, Permission[] permissions) {
            ConciergePermissionRequestActivity activity =
                    (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.finishWithResult(false);
            }
        }

        @Override
        public void onOptional(PermissionRequest request, Permission[] permissions) {
            ConciergePermissionRequestActivity activity =
                    (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.finishWithResult(false);
            }
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // Keeps one instance across configuration changes, so onCreate finds it by tag instead
            // of adding a second listener.
            setRetainInstance(true);
        }
    }

    /**
     * Start the callback activity when permissions are granted, then finish this activity.
     *
     * @param success Permissions requests result.
     */
    private void finishWithResult(boolean success) {
        if (success) {
            // Permissions have been granted, starting the original activity.
            Log.i(LOG_TAG, "Permissions are granted, launching the caller activity.");
            // Without this extra the flow just finishes after a grant.
            Intent callerActivity = getIntent().getParcelableExtra("EXTRA_CALLBACK_ACTIVITY");
            if (callerActivity != null)
                startActivity(callerActivity);
        } else
            Log.w(LOG_TAG, "Permissions are not granted, finish.");

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An outside touch does not end the flow without a result.
        setFinishOnTouchOutside(false);

        FragmentManager fragmentManager = getFragmentManager();
        permissionListener = (PermissionFragment) fragmentManager.findFragmentByTag("permission_listener");

        if (permissionListener == null) {
            permissionListener = new PermissionFragment();
            fragmentManager.beginTransaction().add(permissionListener, "permission_listener").commit();
            // Registered once, with the fragment rather than the activity, so results reach the
            // retained listener after recreation and the service is asked only once.
            ConciergeManager.getInstance().registerListener(getApplicationContext(), permissionListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated activity keeps the retained fragment and its registration.
        if (isFinishing()) {
            ConciergeManager.getInstance().unregisterListener(getApplicationContext(), permissionListener);
        }
    }
}
