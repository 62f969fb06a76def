package com.garrobex.common.permissions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.ThemedActivity;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * An activity that requires runtime permissions to perform some type of activity.
 * <p/>
 * The class provides:
 * <li>dialogs to explain why the permissions are required</li>
 * <li>runtime permission requesting for API 23+ devices</li>
 * <li>runtime checks for permission grants</li>
 */
public abstract class PermissionRequestingActivity extends ThemedActivity {
    /** The permission handler that processes all permission interactions for this activity. */
    private PermissionHelper helper;

    /** Intent allowing launch of the settings app for this package. */
    private Intent settingsIntent;

    /**
     * A dialog theme, since this activity mostly shows permission dialogs over whatever is beneath
     * it.
     */
    @Override
    protected int getDarkThemeResId() {
        return R.style.AppTheme_Dark_Dialog;
    }

    /**
     * This method must be superseded to provide the actions that should occur when this activity has
     * obtained the required permissions.
     */
    protected abstract void onPermissionsGranted();

    /**
     * This method must be superseded to provide a {@link PermissionRequest}.<br>
     * If {@code null} is returned, the activity finishes without calling {@code onPermissionsGranted}.
     *
     * @return the {@link PermissionRequest} of an activity requiring permissions to complete its work, or {@code null}.
     * @see #onPermissionsGranted()
     */
    public abstract PermissionRequest getPermissionRequest();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Points at this package's details page, opened for RESULT_GOTO_SETTINGS.
        settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", getPackageName(), null));

        // start receiving events
        LauncherApplication.getEventBus().register(this);

        // process the request immediately
        helper = PermissionHelper.getHelper(this);
        // Registered on the bus first because request() can post its result at once, for example
        // when everything is already granted.
        helper.request(this);
    }

    @Override
    protected void onDestroy() {
        // After unregistering here no more events arrive, so helper is never null inside
        // onEventMainThread.
        super.onDestroy();

        // stop receiving events
        LauncherApplication.getEventBus().unregister(this);

        // Static method called through the instance; it removes this component's map entry.
        helper.unregister(this);
        helper = null;
    }

    public void onEventMainThread(PermissionResultEvent event) {
        // Results for other helpers on the shared bus are ignored.
        if (event.helperId == helper.id) {
            switch (event.result) {
                case PermissionResultEvent.RESULT_DISMISSED:
                case PermissionResultEvent.RESULT_ABORT:
                case PermissionResultEvent.RESULT_EXIT:
                    finish();
                    break;
                case PermissionResultEvent.RESULT_CONTINUE:
                    // The subclass decides whether to finish; both subclasses finish.
                    onPermissionsGranted();
                    break;
                case PermissionResultEvent.RESULT_GOTO_SETTINGS:
                    try {
                        // The settings app may be missing; the failure is logged and the activity
                        // still finishes.
                        startActivity(settingsIntent);
                    } catch (RuntimeException x) {
                        Logger.errorWithThrowable(String.format("could not start settings for %s", getComponentName().flattenToString()), x);
                    }
                    finish();
                    break;
                // Unknown results are only logged, and the activity stays open.
                default:
                    Logger.debugMessage("unexpected event - " + event.result);
            }
            // Drops the map entry for this component, while this activity keeps its helper until
            // onDestroy.
            PermissionHelper.unregister(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper checks the request code itself.
        helper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
