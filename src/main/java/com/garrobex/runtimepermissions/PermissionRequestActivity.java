/*
 * Runs the dialog flow for one permission request held by PermissionManager. handleOnCreate gets
 * the request either from a registry id or from a parcelled request carried by a notification,
 * which it registers, then collects the ungranted permissions into pendingPermissions. Each
 * processPermissions call takes one step: the override dialog, the system prompt, the rationale
 * dialog or completion. The system result handler and the dialog callbacks then prune
 * pendingPermissions and call it again. Every ending calls completeRequest, which removes the
 * request from the registry and delivers results; onDestroy does this too if the request is still
 * registered.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that requests runtime permissions and shows the rationale, protection override
 * and settings dialogs for them.
 */
public class PermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionDialog.Listener {

    private static final String LOG_TAG = "PermReqActivity";

    /**
     * -1 means no id; PermissionManager never issues it.
     */
    private int requestId = -1;
    private PermissionRequest request;
    /**
     * Permissions still to be asked. It shrinks as permissions are granted, blocked or answered in
     * dialogs, and once it is empty the flow ends.
     */
    private List<Permission> pendingPermissions;

    /**
     * Permissions behind the dialog now showing; the rationale positive button acts on them.
     */
    private List<Permission> dialogPermissions;
    /**
     * Once true, later rationale dialogs use the denied wording with a back button.
     */
    private boolean explicitlyDenied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate() is called.");
        handleOnCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Completes only a request that was resolved and is still registered. Failed starts leave
        // request null, and normal endings have already removed the id, so results are not
        // delivered twice.
        PermissionRequest request = (this.request == null) ? null : PermissionManager.getRequest(requestId);
        if (request != null) {
            // The request is still registered; complete it now.
            Log.e(LOG_TAG, "PermissionManager should have been notified request was complete before onDestroy()");
            completeRequest();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }

    void handleOnCreate(){

        Log.i(LOG_TAG, "handleOnCreate() is called.");
        Intent intent = getIntent();
        // A notification intent carries the parcelled request, while a direct launch carries only
        // the registry id.
        if (intent.getParcelableExtra("permissionRequest") == null) {
            requestId = intent.getIntExtra(PermissionManager.INTENT_EXTRA_PERMISSION_REQUEST_ID, -1);
            if (requestId == -1) {
                Log.e(LOG_TAG, "started PermissionRequestActivity with no request ID");
                finish();
                return;
            } else {
                request = PermissionManager.getRequest(requestId);
                if (request == null) {
                    Log.e(LOG_TAG, "no request found for request ID");
                    finish();
                    return;
                }
            }
        } else {
            request = intent.getParcelableExtra("permissionRequest");
            // The parcelled path needs a pending intent, because deliverResults sends the results
            // back through it.
            if (request == null || request.getPendingIntent() == null) {
                Log.e(LOG_TAG, "Expect valid permission request and pending intent");
                finish();
                return;
            }
            // The parcel has no context, so this activity becomes the context before registration,
            // and the new id lets completeRequest find the request.
            request = new PermissionRequest.Builder(request).setContext(this).build();
            requestId = PermissionManager.registerRequest(request);
        }

        // Only request permissions that are not already granted
        pendingPermissions = new ArrayList<>();
        for (Permission permission :request.getPermissions()) {
            // Permissions already marked Granted, e.g. by checkAllGranted, are never asked again.
            if (!permission.isGranted()) {
                pendingPermissions.add(permission);
            }
        }

        processPermissions(pendingPermissions);
    }


    void completeRequest() {
        PermissionManager.cancelRequest(requestId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PermissionManager.PERMISSIONS_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // A result without permissions finishes the request
        Log.i(LOG_TAG, "Received response for permission request: " + requestCode);
        // The system returns empty arrays when the request is interrupted, so the request ends
        // with its current states.
        if (permissions.length == 0) {
            completeRequest();
            finish();
            return;
        }

        List<Permission> essentialDenied = new ArrayList<>();
        boolean essentialBlocked = false;
        boolean hasEssentialDenied = false;
        // When all are granted, each returned name is marked Granted in the request's full list,
        // not in pendingPermissions.
        if (PermissionUtils.allGranted(grantResults)) {
            List<Permission> requestedPermissions = request.getPermissions();

            if (requestedPermissions == null) {
                Log.w(LOG_TAG, "Permission request has a null permissions list");
            } else {
                for (String permissionName : permissions) {
                    Permission permission = PermissionUtils.findPermission(requestedPermissions, permissionName);
                    permission.setState(Permission.PermissionState.Granted);
                }
            }

            completeRequest();
            finish();
        } else {
            // 1. find all permissions that were denied
            // 2. report results if no permissions are pending / none can show rationale dialogs
            // 3. post rationale dialogs for permissions with rationale

            int index = 0;
            // index tracks grantResults alongside permissions; every path through the loop
            // increments it exactly once.
            for (String permissionName : permissions) {
                Permission permission = PermissionUtils.findPermission(pendingPermissions, permissionName);
                if (permission == null) {
                    Log.w(LOG_TAG, "Ungranted permission not found for name: " + permissionName);
                    index++;
                    continue;
                }
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    permission.setState(Permission.PermissionState.Granted);
                    pendingPermissions.remove(permission);
                    explicitlyDenied = true;
                    index++;
                    continue;
                }

                if (permission.isRequired()) {
                    essentialDenied.add(permission);
                    hasEssentialDenied = true;
                }

                // If rationale is available and this flow has not yet shown its own dialog, the
                // permission becomes Denied and stays pending for a rationale dialog, unless it
                // has no sdk version resource and no description. Otherwise it becomes Blocked and
                // is dropped, so it is never asked for again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.getName()) && !permission.isRequested()) {
                    // The user has chosen to deny the permission at least once
                    permission.setState(Permission.PermissionState.Denied);
                    // Without a description no rationale can be shown
                    if (permission.getSdkVersion() == 0 && TextUtils.isEmpty(permission.getDescription())) {
                        pendingPermissions.remove(permission);
                    }
                    explicitlyDenied = true;
                } else {
                    permission.setState(Permission.PermissionState.Blocked);
                    pendingPermissions.remove(permission);
                    // essentialBlocked needs both a required permission and a request that shows
                    // rationale.
                    if (permission.isRequired() && request.isShowRationale()) {
                        essentialBlocked = true;
                    }
                    index++;
                    continue;
                }
                index++;
            }

            // At this point, permissions are either granted, denied or blocked
            if (essentialBlocked &&  request.isShowSettings()) {
                showPermissionDialog(PermissionDialog.Type.SkullAndCrossbones, essentialDenied);
                return;
            }

            // If there are still pending permissions, it's possible to ask the user again
            if (pendingPermissions.size() > 0) {
                processPermissions(pendingPermissions);
                return;
            }

            // There are no permissions left to ask
            if (!hasEssentialDenied || !(request.isShowRationale()) || !(request.isShowSettings())) {
                completeRequest();
                finish();
            } else {
                // Essential permissions were denied, show the SAC dialog for them.
                showPermissionDialog(PermissionDialog.Type.SkullAndCrossbones, essentialDenied);
            }
        }
    }

    @Override
    public void onLearnMoreClicked() {
        startLearnMoreActivity();
    }

    /**
     * Clears dialogPermissions before processPermissions, which sets it again if another dialog
     * follows. An empty pending list, or a request a button has already ended, ends the request.
     */
    @Override
    public void onDialogCancel(DialogInterface dialog) {
        Log.d(LOG_TAG, "onCancel() happened from the Dialog");

        // Show the next permission dialog after the current one is dismissed, unless a button
        // has already ended the request
        if(pendingPermissions.size() > 0 && !isFinishing()) {
            dialogPermissions = null;
            dialog.dismiss();
            processPermissions(pendingPermissions);
        }else{
            Log.d(LOG_TAG, "finish() the activity");
            dialog.dismiss();
            completeRequest();
            finish();
        }
    }

    @Override
    public void onDialogButtonClicked(DialogInterface dialog, int which, PermissionDialog permissionDialog) {
        PermissionDialog.Type type = permissionDialog.getType();
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                Log.d(LOG_TAG, "positive button pressed");
                if (type == PermissionDialog.Type.Rationale) {
                    handleRationalePositive(dialogPermissions);
                } else if (type == PermissionDialog.Type.SkullAndCrossbones) {
                    finishRequest();
                } else if (type == PermissionDialog.Type.ProtectionOverride) {
                    // The dialog's skip-verify flag is inverted and stored as doNotVerifyAgain.
                    handleProtectionOverrideResult(true, !permissionDialog.isSkipVerify());
                    return;
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Log.d(LOG_TAG, "negative button pressed");
                if (type == PermissionDialog.Type.SkullAndCrossbones) {
                    openAppSettings();
                } else if (type == PermissionDialog.Type.ProtectionOverride) {
                    handleProtectionOverrideResult(false, !permissionDialog.isSkipVerify());
                }
                break;
            default:
                Log.d(LOG_TAG, "unknown button pressed");
                break;
        }

        Log.d(LOG_TAG, "dialog.cancel()");
        dialog.cancel();
    }

    /**
     * Sorts permissions into three groups, in this priority: shown-rationale permissions go to the
     * override dialog, eligible ones go to the rationale dialog, and the rest go to the system
     * unless Blocked. Each call takes one action only. Blocked permissions are never asked for
     * again. When none of these applies, the request is completed and the activity finishes.
     */
    protected void processPermissions(List<Permission> permissions) {
        List<Permission> pending = new ArrayList<>();
        List<Permission> showRationale = new ArrayList<>();
        List<Permission> overridePermissions = new ArrayList<>();
        for (Permission permission : permissions) {
            String grantPermissionName = permission.getName();
            // Since && binds tighter than ||, this is true either when the system would show
            // rationale, the permission has not been requested in this flow, and it has an sdk
            // version or description to show; or when it has not been requested and the request
            // finishes on deny. Example: on a finish-on-deny request, an unrequested permission
            // gets a rationale even without a description.
            boolean showUserRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, grantPermissionName)
                    && !permission.isRequested() && (permission.getSdkVersion() != 0 || !TextUtils.isEmpty(permission.getDescription()))
                    || !permission.isRequested() && request.isFinishOnDeny();

            if (permission.isShownRationale()) {
                overridePermissions.add(permission);
            } else if (showUserRationale) {
                Log.i(LOG_TAG, "showRationale true for: " + permission);
                showRationale.add(permission);
            } else if (permission.getState() != Permission.PermissionState.Blocked) {
                pending.add(permission);
            }
        }

        // Shows the protection override dialog first
        if (overridePermissions.size() > 0) {
            showPermissionDialog(PermissionDialog.Type.ProtectionOverride, overridePermissions);
        // Asks the system for the pending permissions, together with those needing rationale
        } else if(pending.size() > 0) {
            // When system requests are due, rationale candidates join them in the same system
            // prompt, so no rationale dialog is shown for them this round.
            if(showRationale.size() > 0)
                pending.addAll(showRationale);
            String[] perms = PermissionUtils.toNames(pending);
            // The answer arrives in onRequestPermissionsResult with PERMISSIONS_REQUEST.
            ActivityCompat.requestPermissions(this, perms, PermissionManager.PERMISSIONS_REQUEST);
        // Shows the rationale dialog for the rest of the permissions
        } else if(showRationale.size() > 0) {
            showPermissionDialog(PermissionDialog.Type.Rationale, showRationale);
        // Nothing is left to ask for, so the request ends with the states as they stand
        } else {
            completeRequest();
            finish();
        }
    }

    private void showPermissionDialog(PermissionDialog.Type type, List<Permission> permissions) {
        Log.i(LOG_TAG, "showPermissionDialog: " + type + " " + permissions);

        // Set before the dialog is built because the ProtectionOverride case reads it; that dialog
        // covers only its first permission.
        dialogPermissions = permissions;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Any dialog already under the tag is removed in the same transaction, so only one
        // permission dialog is showing at a time.
        Fragment dialogFragment = getFragmentManager().findFragmentByTag("permission_dialog");
        if (dialogFragment != null) {
            transaction.remove(dialogFragment);
        }
        transaction.addToBackStack(null);

        PermissionDialog permissionDialog;
        switch (type) {
            case Rationale:
                permissionDialog = createRationaleDialog(permissions);
                break;
            case SkullAndCrossbones:
                permissionDialog = createSkullAndCrossbonesDialog();
                break;
            case ProtectionOverride:
                permissionDialog = createProtectionOverrideDialog(dialogPermissions.get(0));
                break;
            default:
                return;
        }

        permissionDialog.show(transaction, "permission_dialog");
    }

    /**
     * The message comes from the sdk version resource when it is nonzero and from the description
     * otherwise; the skip-verify option is shown and starts false.
     */
    private PermissionDialog createProtectionOverrideDialog(Permission permission) {
        PermissionDialog permissionDialog = PermissionDialog.create(PermissionDialog.Type.ProtectionOverride);
        permissionDialog.setShowSkipVerify(true);
        int positiveButtonResId = R.string.apiconcierge_dlg_ok_btn_lbl;
        int negativeButtonResId = R.string.apiconcierge_dlg_cancel_btn_lbl;
        boolean skipVerify = false;
        String message;
        if(permission.getSdkVersion() != 0){
            message = getString(permission.getSdkVersion());
        }else{
            message = permission.getDescription();
        }

        permissionDialog.setSkipVerify(skipVerify);
        permissionDialog.setMessage(message);
        permissionDialog.setPositiveButton(positiveButtonResId);
        permissionDialog.setNegativeButton(negativeButtonResId);

        return permissionDialog;
    }

    private PermissionDialog createRationaleDialog(List<Permission> permissions) {
        // Button ids and wording depend on three branches: finish on deny, show rationale, or
        // neither. A positive id of 0 stays unchanged in the branches that never set it.
        PermissionDialog permissionDialog = PermissionDialog.create(PermissionDialog.Type.Rationale);

        String message;
        int positiveButtonResId = 0;
        int negativeButtonResId = android.R.string.ok;

        // set skip verify to true if any permission has an sdk version or description.
        boolean skipVerify = false;
        for (Permission permission : permissions) {
            if((permission.getSdkVersion() != 0) || !TextUtils.isEmpty(permission.getDescription())){
                skipVerify = true;
                break;
            }
        }

        permissionDialog.setSkipVerify(skipVerify);

        boolean isEssential = false;
        for (Permission permission : permissions) {
            // Marking each permission requested keeps processPermissions from sending it to a
            // rationale dialog again; a later system denial then marks it Blocked.
            permission.setRequested(true);
            if (permission.isRequired()) {
                isEssential = true;
            }
        }

        int appNameResId = getApplicationInfo().labelRes;
        // Finish-on-deny requests get a plural message chosen by count and formatted with the app
        // label. For a single permission, its text becomes the title and skip verify is cleared.
        if (request.isFinishOnDeny()) {//It's an upgrade
            if(isEssential){
                message = getResources().getQuantityString(R.plurals.apiconcierge_rationale_upgrade_essential_permission_message, permissions.size());
            }else {
                message = getResources().getQuantityString(R.plurals.apiconcierge_rationale_upgrade_optional_permission_message, permissions.size());
            }
            message = String.format(message, getString(appNameResId));
            // a single permission: use its description as the title
            if(permissions.size() == 1){
                Permission permission = permissions.get(0);
                if(permission != null){
                    String title;
                    int sdkVersion = permission.getSdkVersion();
                    if(sdkVersion != 0){
                        title = getString(sdkVersion);
                    }else{
                        title = permission.getDescription();
                    }
                    if(!TextUtils.isEmpty(title)) {
                        permissionDialog.setSkipVerify(false);
                        permissionDialog.setTitle(title);
                    }
                }
            }
        } else if (request.isShowRationale()) {
            // With show rationale, after an explicit denial there is a back negative button and an
            // exit (required) or ok positive button. Before one, only the ok negative button is
            // set, with the new-request text.
            if (explicitlyDenied) {
                negativeButtonResId = R.string.apiconcierge_permission_dialog_back;
                if (isEssential) {
                    positiveButtonResId = R.string.apiconcierge_permission_dialog_exit;
                    message = getResources().getQuantityString(R.plurals.apiconcierge_rationale_implicit_essential_permission_message, permissions.size());
                } else {
                    message = getResources().getQuantityString(R.plurals.apiconcierge_rationale_implicit_optional_permission_message, permissions.size());
                    positiveButtonResId = android.R.string.ok;
                }
            } else {
                positiveButtonResId = 0;
                if(isEssential) {
                    message = getString(R.string.apiconcierge_rationale_implicit_essential_permission_new_request_message);
                } else {
                    message = getString(R.string.apiconcierge_rationale_implicit_optional_permission_new_request_message);
                }
            }
            message = String.format(message, getString(appNameResId));
        } else {
            // With neither flag, after an explicit denial the denied plural text gets an ok
            // positive button and a back negative button. Otherwise only the default ok negative
            // button is set.
            if (explicitlyDenied) {
                negativeButtonResId = R.string.apiconcierge_permission_dialog_back;
                if(isEssential) {
                    message = getResources().getQuantityString(R.plurals.apiconcierge_rationale_explicit_essential_permission_denied_message, permissions.size());
                }else {
                    message = getResources().getQuantityString(R.plurals.apiconcierge_rationale_explicit_optional_permission_denied_message, permissions.size());
                }
                positiveButtonResId = android.R.string.ok;
            } else {
                if(isEssential) {
                    message = getString(R.string.apiconcierge_rationale_explicit_essential_permission_denied_new_request_message);
                }else {
                    message = getString(R.string.apiconcierge_rationale_explicit_optional_permission_denied_new_request_message);
                }
            }
        }

        permissionDialog.setMessage(message);
        permissionDialog.setPositiveButton(positiveButtonResId);
        permissionDialog.setNegativeButton(negativeButtonResId);

        return permissionDialog;
    }

    private void startLearnMoreActivity() {
        Log.i(LOG_TAG, "startLearnMoreActivity");
        ArrayList<String> permissionsList = new ArrayList<>();
        ArrayList<LearnMoreActivity.LearnMoreTopic> topics = new ArrayList<>(permissionsList.size());

        // Pairs each ungranted permission's text with its learn-more topic by index. A permission
        // with neither an sdk version nor a description is skipped entirely, so both lists stay
        // the same length.
        for (Permission permission : request.getPermissions()) {
            // only put un-granted permissions to the learn more activity
            if (permission.isGranted()) continue;
            String permissionDescription;
            if(permission.getSdkVersion() != 0){
                permissionDescription = getString(permission.getSdkVersion());
            }else{
                permissionDescription = permission.getDescription();
                if(TextUtils.isEmpty(permissionDescription)){
                    continue;
                }
            }
            permissionsList.add(permissionDescription);
            topics.add(permission.getLearnMore());
        }

        startActivity(LearnMoreActivity.createIntent(this, permissionsList, topics), null);
    }

    private void openAppSettings() {
        // The request completes before settings open, so results are delivered with the states as
        // they stand.
        completeRequest();

        Application applicationContext = getApplication();
        Uri uri = Uri.fromParts("package", applicationContext.getPackageName(), null);
        PermissionUtils.openAppSettings(uri, this);
        finish();
    }

    private void finishRequest() {
        completeRequest();
        finish();
    }

    private void handleRationalePositive(List<Permission> permissions) {
        Log.d(LOG_TAG, "Positive button pressed");
        // With show rationale, a required permission in the dialog ends the whole request.
        // Otherwise, and always when rationale is off, the dialog's permissions are dropped from
        // pending so they are not asked again.
        if (request.isShowRationale()) {
            boolean isEssential = false;
            for (Permission perm : permissions) {
                if (perm.isRequired()) {
                    isEssential = true;
                    break;
                }
            }
            if (isEssential) {
                completeRequest();
                finish();
            } else {
                for (Permission permission : permissions) {
                    pendingPermissions.remove(permission);
                }
            }
        } else {
            for (Permission permission : permissions) {
                pendingPermissions.remove(permission);
            }
        }
    }

    private void handleProtectionOverrideResult(boolean permissionGranted, boolean doNotVerifyAgain) {
        // Only the first pending permission with shownRationale is handled, matching the override
        // dialog built from the first element. The break right after the removal ends the loop
        // before the iterator advances again.
        for (Permission permission : pendingPermissions) {
            boolean shownRationale = permission.isShownRationale();
            if(!shownRationale){
                continue;
            }
            if(permissionGranted){
                PermissionManager.saveGrantState(this, permission.getName(), true, doNotVerifyAgain);
                permission.setState(Permission.PermissionState.Granted);
                pendingPermissions.remove(permission);
            }else{
                PermissionManager.saveGrantState(this, permission.getName(), false, doNotVerifyAgain);
            }
            break;
        }
        // A denial ends the request; a grant with permissions still pending continues the flow.
        if(!permissionGranted || pendingPermissions.size() == 0){
            completeRequest();
            finish();
        }else{
            processPermissions(pendingPermissions);
        }
    }

    /**
     * The positive button exits through finishRequest and the negative button opens app settings;
     * the message is formatted with the app label.
     */
    private PermissionDialog createSkullAndCrossbonesDialog() {
        PermissionDialog permissionDialog = PermissionDialog.create(PermissionDialog.Type.SkullAndCrossbones);
        permissionDialog.setSkipVerify(false);

        int appNameResId = getApplicationInfo().labelRes;
        String message = String.format(getString(R.string.apiconcierge_skull_and_crossbones_message), getString(appNameResId));
        int positiveButtonResId = R.string.apiconcierge_permission_dialog_exit;
        int negativeButtonResId = R.string.apiconcierge_permission_dialog_settings;

        permissionDialog.setMessage(message);
        permissionDialog.setPositiveButton(positiveButtonResId);
        permissionDialog.setNegativeButton(negativeButtonResId);

        return permissionDialog;
    }
}
