package com.garrobex.common.permissions;

import com.garrobex.common.LauncherApplication;

/** Results of a request for permissions. */
class PermissionResultEvent {

    /** The permission dialog was dismissed without a choice. */
    public static final int RESULT_DISMISSED = 1;

    /** All required permissions have been granted. */
    public static final int RESULT_CONTINUE = 2;

    /** The permissions could not be requested. */
    public static final int RESULT_ABORT = 3;

    /** The user should be sent to the application settings. */
    public static final int RESULT_GOTO_SETTINGS = 4;

    /** The user chose to exit. */
    public static final int RESULT_EXIT = 5;

    /** The identifier of the helper that emitted this event. */
    public final int helperId;

    /** The result of the request. */
    public final int result;

    /** Construct a new PermissionResultEvent. */
    public PermissionResultEvent(int helperId, int result) {
        // helperId lets each activity on the shared bus ignore results meant for other helpers.
        this.helperId = helperId;
        this.result = result;
    }

    /** Post an event to the LauncherApplication bus. */
    public static void post(int helperId, int result) {
        // Posted to the whole bus; receivers filter by helperId.
        LauncherApplication.getEventBus().post(new PermissionResultEvent(helperId, result));
    }
}
