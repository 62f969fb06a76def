package com.garrobex.common.permissions;

import android.app.Activity;

import com.garrobex.common.Logger;
import com.garrobex.common.LauncherApplication;

/**
 * Event emitted by interacting with a permission dialog.
 */
class PermissionEvent {
    /** Dialog type: explain why the permissions are required. */
    public static final int TYPE_EXPLANATION = 1;

    /** Dialog type: direct the user to the settings to allow the permissions. */
    public static final int TYPE_FURTHER_ACTION_ALLOW_PERMISSIONS = 2;

    /** Dialog dismissed without the user choosing an action. */
    public static final int TYPE_EXPLANATION_ABORT = 1;

    /** User chose to proceed with the permission request. */
    public static final int TYPE_EXPLANATION_PROCEED = 2;

    /** User chose to exit. */
    public static final int TYPE_ACTIVITY_ABORT = 3;

    /** User chose to go to the application settings. */
    public static final int TYPE_ACTIVITY_GOTO_SETTINGS = 4;

    /** The activity that triggered this event. */
    public final Activity activity;

    /** The identifier of the permission helper this event is for. */
    public final int helperId;

    /** The type of event that occurred. */
    public final int type;

    /** Construct a new PermissionEvent. */
    public PermissionEvent(int helperId, int type, Activity activity) {
        // type holds one of the event constants, not a dialog type; the two groups reuse the
        // values 1 and 2.
        this.helperId = helperId;
        this.type = type;
        this.activity = activity;
    }

    /** Post the appropriate {@code PermissionEvent} to the application's bus. */
    public static void post(Activity activity, int helperId, int type) {
        // Without an activity nothing is posted and only a warning is logged, so the helper
        // receives no event.
        if (activity != null) {
            LauncherApplication.getEventBus().post(new PermissionEvent(helperId, type, activity));
        }
        else {
            Logger.warnMessage("No activity to trigger post");
        }
    }
}
