package com.garrobex.common.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.LauncherApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A helper class for managing a permission request.
 */
public class PermissionHelper {
    /**
     * Null when the activity supplied no request; request() then posts RESULT_ABORT before
     * anything reads it.
     */
    private final PermissionRequest request;

    /**
     * True while a dialog or system prompt is outstanding, so repeated request() calls do nothing.
     * Reset whenever a final result is posted.
     */
    private boolean requested;

    /**
     * Doubles as the request code passed to requestPermissions and as the key that pairs bus
     * events with this helper.
     */
    public final int id;

    /** Map of component name to helper. */
    private static final Map<String, PermissionHelper> helpers;

    /**
     * Gives each new helper a distinct id, including a new helper for a component that was
     * unregistered earlier.
     */
    private static int nextId;

    static {
        helpers = new HashMap<>();
    }

    /** Retrieve the {@link PermissionHelper} for a given activity. */
    public static PermissionHelper getHelper(PermissionRequestingActivity activity) {
        // One helper per component name. The entry is removed on destroy or after a result, so the
        // next call builds a new helper with a fresh id.
        String name = activity.getComponentName().flattenToString();
        if (!helpers.containsKey(name)) helpers.put(name, new PermissionHelper(nextId++, activity.getPermissionRequest()));
        return helpers.get(name);
    }

    /** Convert two arrays containing permission names and a corresponding result into the set of permissions that were granted. */
    private Set<String> grantedPermissions(String[] permissions, int[] grants) {
        final Set<String> resolved = new HashSet<>();
        // Null or mismatched arrays, like the empty arrays from an interrupted request, give an
        // empty set, so every permission counts as denied.
        if (permissions != null && grants != null && grants.length == permissions.length) {
            for (int i = 0; i < grants.length; i += 1) {
                if (grants[i] == PackageManager.PERMISSION_GRANTED) resolved.add(permissions[i]);
            }
        }
        return resolved;
    }

    /** Determine if the activity has been granted all permissions required. */
    private boolean hasAllPermissions(Context context) {
        // convert the set of permission details into an array of permission names
        final String[] names = new String[request.permissions.size()];
        int i = 0;
        for (PermissionDetail detail : request.permissions) names[i++] = detail.permissionName;

        // An empty request gives an empty array, which counts as all granted.
        return hasPermissions(context, names);
    }

    /**
     * Determine if the caller has been granted the specified permissions.
     *
     * @param context the context
     * @param permissions the set of permissions whose grant status to check
     * @return {@code true} if all of the specified permissions are granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Starts true, so no permissions means granted; &= checks every permission instead of
        // stopping at the first denial.
        boolean allPermissions = true;
        // checkSelfPermission exists only from API 23; older platforms ask the PackageManager
        // about this package instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                allPermissions &= (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
        } else {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            for (String permission : permissions) {
                allPermissions &= (packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED);
            }
        }
        return allPermissions;
    }

    /**
     * Display a dialog explaining why the application requires additional permissions.
     *
     * @param activity the activity associated with the dialog.
     */
    private void showExplanationDialog(Activity activity) {
        if (activity != null) {
            // register with the app bus to receive events related to this request
            if (!LauncherApplication.getEventBus().isRegistered(this)) LauncherApplication.getEventBus().register(this);

            // get permission details
            final Set<PermissionDetail> rationales = getRationalePermissions(activity);

            // construct and display the dialog
            PermissionDialogFragment fragment = new PermissionDialogFragment();
            Bundle arguments = new Bundle();
            // The dialog posts this id back in its PermissionEvent so only this helper reacts.
            arguments.putInt("helper", id);
            arguments.putInt("explanation", request.explanationRes);
            arguments.putInt("title", request.titleRes);
            // Before API 23 the set is empty and the dialog lists no permissions.
            arguments.putParcelableArrayList("permissions", new ArrayList<>(rationales));
            arguments.putInt("type", PermissionEvent.TYPE_EXPLANATION);
            fragment.setArguments(arguments);
            fragment.show(activity.getFragmentManager(), "explanation");
        }
    }

    /** Detach a {@link PermissionRequestingActivity}. */
    public static void unregister(PermissionRequestingActivity activity) {
        helpers.remove(activity.getComponentName().flattenToString());
    }

    /** Display a dialog directing the user to further actions related to obtaining permissions. */
    private void showFurtherActionDialog(Activity activity) {
        if (activity != null) {
            // register with the app bus to receive events related to this request
            if (!LauncherApplication.getEventBus().isRegistered(this)) LauncherApplication.getEventBus().register(this);

            // get permission details
            final Set<PermissionDetail> details = getDeniedPermissions(activity);

            // construct and display the dialog
            PermissionDialogFragment fragment = new PermissionDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("helper", id);
            // The further-action dialog uses a fixed explanation instead of the request's own.
            arguments.putInt("explanation", R.string.permissions_explanation_further_action);
            arguments.putInt("title", request.titleRes);
            arguments.putParcelableArrayList("permissions", new ArrayList<>(details));
            arguments.putInt("type", PermissionEvent.TYPE_FURTHER_ACTION_ALLOW_PERMISSIONS);
            fragment.setArguments(arguments);
            fragment.show(activity.getFragmentManager(), "further_action");
        }
    }

    /** Private constructor. */
    private PermissionHelper(int id, PermissionRequest request) {
        // A new helper has no outstanding request.
        this.id = id;
        this.request = request;
        requested = false;
    }

    /**
     * Request the permissions required.
     * @param activity the activity requesting the permissions.
     * @return {@code true} iff the request was made.
     */
    private boolean requestPermissions(Activity activity) {
        // Before API 23 nothing is requested and false is returned; request() then posts
        // RESULT_ABORT.
        boolean requested = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // convert the set of permission details into an array of permission names
            final String[] names = new String[request.permissions.size()];
            int i = 0;
            for (PermissionDetail detail : request.permissions) names[i++] = detail.permissionName;

            // The answer arrives later through onRequestPermissionsResult with this id as the
            // request code; requested stays true until then.
            activity.requestPermissions(names, id);
            requested = true;
        }
        return requested;
    }

    /**
     * Determine if the <code>activity</code> should show an explanation dialog for the required permissions.
     *
     * @param activity the activity seeking the permissions.
     * @return iff the explanation value for the permissions needs to be shown to the user.
     */
    private boolean shouldShowRationale(Activity activity) {
        boolean shouldShow = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // gather permissions requiring an explanation
            for (PermissionDetail detail : request.permissions) {
                // |= so a single permission needing a rationale is enough to show the explanation
                // dialog.
                shouldShow |= activity.shouldShowRequestPermissionRationale(detail.permissionName);
            }
        }

        return shouldShow;
    }

    /**
     * Identify the set of permissions for which a rationale should be displayed.
     *
     * @param activity the activity requiring the permissions
     * @return the set of permissions details for which a rationale should be displayed.
     */
    private Set<PermissionDetail> getRationalePermissions(Activity activity) {
        // gather permissions requiring an explanation
        Set<PermissionDetail> details = new HashSet<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (PermissionDetail detail : request.permissions) {
                if (activity.shouldShowRequestPermissionRationale(detail.permissionName)) {
                    details.add(detail);
                }
            }
        }
        return details;
    }

    /**
     * Identify the subset of required permissions that have yet to be granted.
     *
     * @param activity the activity requiring the permissions
     * @return the set of denied permissions -- may be empty if all permissions have been granted.
     */
    private Set<PermissionDetail> getDeniedPermissions(Activity activity) {
        // gather permissions that have not been granted
        Set<PermissionDetail> details = new HashSet<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (PermissionDetail detail : request.permissions) {
                // Compared with PERMISSION_DENIED, so only explicitly denied permissions are
                // listed.
                if (activity.checkSelfPermission(detail.permissionName) == PackageManager.PERMISSION_DENIED) {
                    details.add(detail);
                }
            }
        }
        else {
            final PackageManager packageManager = activity.getPackageManager();
            final String packageName = activity.getPackageName();
            for (PermissionDetail detail : request.permissions) {
                if (packageManager.checkPermission(detail.permissionName, packageName) == PackageManager.PERMISSION_DENIED) {
                    details.add(detail);
                }
            }
        }

        return details;
    }

    /**
     * Request the permissions required by the activity.<br/>
     * This method will result in a series of bus events being emitted that can be received by the
     * activity requiring the permissions.
     * @param activity the activity making the request
     */
    public void request(Activity activity) {
        // Ignores calls while a request is already in progress.
        if (requested) return;
        if (request == null) {
            // no request available
            PermissionResultEvent.post(id, PermissionResultEvent.RESULT_ABORT);
            return;
        }
        // Set before the checks; each branch that posts a final result clears it again.
        requested = true;
        if (hasAllPermissions(activity)) {
            // all permissions already allowed
            requested = false;
            PermissionResultEvent.post(id, PermissionResultEvent.RESULT_CONTINUE);
        }
        else {
            // The explanation dialog comes before the system prompt only when the platform asks
            // for a rationale.
            if (shouldShowRationale(activity)) {
                // some permissions require an explanation
                showExplanationDialog(activity);
            }
            else {
                boolean requestSucceeded = requestPermissions(activity);
                if (! requestSucceeded) {
                    // runtime permission requests are not available on this platform
                    requested = false;
                    PermissionResultEvent.post(id, PermissionResultEvent.RESULT_ABORT);
                }
            }
        }
    }

    /**
     * Handle a response to a request for permission from the system.
     *
     * @param requestCode the request helper identifier
     * @param permissions the set of requested permissions
     * @param grants a result value for each permission requested
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grants) {
        // Results for other request codes belong to other requests and are ignored.
        if (requestCode == id) {
            // gather the set of permissions granted
            final Set<String> resolved = grantedPermissions(permissions, grants);

            // check for inclusion of all required permissions
            boolean allResolved = true;
            // Every required permission must be in the granted set; extra granted names do not
            // matter.
            for (PermissionDetail detail : request.permissions) {
                allResolved &= resolved.contains(detail.permissionName);
            }
            if (allResolved) {
                // continue immediately with main functionality
                requested = false;
                PermissionResultEvent.post(id, PermissionResultEvent.RESULT_CONTINUE);
            }
            else {
                // Rationale is rechecked after the answer, since the user may have just refused
                // again.
                if (shouldShowRationale(activity)) {
                    // there are further permissions to request, but need to present an explanation dialog first
                    showExplanationDialog(activity);
                }
                else {
                    // there are further permissions to request, but they must be enabled via the settings dialog
                    showFurtherActionDialog(activity);
                }
            }
        }
    }

    /**
     * Handle a bus event triggered by direct interaction with a dialog offering an explanation for
     * the permissions required by the activity.
     *
     * @param event the event from dialog interaction
     */
    public void onEventMainThread(PermissionEvent event) {
        // All helpers share the bus, so only events carrying this id are handled.
        if (event.helperId == id) {
            if (LauncherApplication.getEventBus().isRegistered(this)) LauncherApplication.getEventBus().unregister(this);

            // After PROCEED, requested stays true because the system prompt is now pending.
            if (event.type == PermissionEvent.TYPE_EXPLANATION_PROCEED) {
                // request permissions
                requestPermissions(event.activity);
            }
            else if (event.type == PermissionEvent.TYPE_EXPLANATION_ABORT) {
                // the dialog was dismissed without a choice
                requested = false;
                PermissionResultEvent.post(id, PermissionResultEvent.RESULT_DISMISSED);
            }
            else if (event.type == PermissionEvent.TYPE_ACTIVITY_ABORT) {
                // the user chose to exit
                requested = false;
                PermissionResultEvent.post(id, PermissionResultEvent.RESULT_EXIT);
            }
            else if (event.type == PermissionEvent.TYPE_ACTIVITY_GOTO_SETTINGS) {
                // cancel requesting activity and send user to application settings
                requested = false;
                PermissionResultEvent.post(id, PermissionResultEvent.RESULT_GOTO_SETTINGS);
            }
        }
    }
}
