/*
 * Tracks runtime permission requests in a static registry keyed by an increasing id and decides
 * how each request is served. requestPermissions first checks whether every permission already
 * counts as granted, and if so reports straight to the listener. Otherwise, a request with a
 * pending intent gets a notification that opens PermissionRequestActivity later, and a request
 * with a listener is registered and the activity is launched at once. The activity reads the
 * request with getRequest and ends it through cancelRequest, which removes it and passes it to
 * deliverResults. Choices made in the override dialog are kept in shared preferences and in an
 * in-memory cache, and isGranted reads them back.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps track of runtime permission requests, launches the request activity and delivers the results.
 */

public class PermissionManager {

    /**
     * The name of the intent extra holding the id of a registered permission request.
     */
    public static final String INTENT_EXTRA_PERMISSION_REQUEST_ID = "permissionRequestId";
    private static final String LOG_TAG = "PermissionManager";
    private static final String ACTION_ALL_RUNTIME_PERMISSIONS_GRANTED = "com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED";
    /**
     * Request code passed to ActivityCompat.requestPermissions; the activity hands results with
     * any other code to super.
     */
    static final int PERMISSIONS_REQUEST = 0;

    /**
     * Serves both as the notification id and as the pending intent request code, so a later
     * notification replaces an earlier one, and cancelNotification removes it by the same id.
     */
    private static final int AUTO_FINISH_NOTIFICATION_ID = 919191;

    /**
     * Per-permission keys are the permission name with PREF_GRANTED or PREF_VERIFY_AGAIN appended,
     * e.g. "android.permission.CAMERA.granted" and "android.permission.CAMERA.verify.again".
     */
    private static final String PREF_FILE = "com.garrobex.runtimepermissions.shared_preferences";
    private static final String PREF_HAS_BEEN_RUN = PREF_FILE + ".has_been_run";
    private static final String PREF_GRANTED = ".granted";
    private static final String PREF_VERIFY_AGAIN = ".verify.again";

    /**
     * Last id handed out; it starts at 0, so the first id is 1 and -1 is never issued, which lets
     * the activity use -1 for "no id".
     */
    private static int requestCounter;
    /**
     * Live requests by id; an entry stays until cancelRequest removes it.
     */
    private static final SparseArray<PermissionRequest> requests = new SparseArray<>();
    /**
     * Last choice saved through saveGrantState in this process; isGranted checks it before
     * preferences.
     */
    private static HashMap<String, Boolean> grantedCache = new HashMap<>();

    public static void requestPermissions(PermissionRequest permissionRequest){
        // A request may only be used once; if all permissions are already granted, report it right away.
        if (hasBeenDecided(permissionRequest)) {
            throw new IllegalArgumentException("RuntimePermission instances should not be reused.");
        }

       // checkAllGranted also marks each granted permission Granted, so on a partial grant the
       // activity leaves those out of pendingPermissions.
       if (checkAllGranted(permissionRequest)) {
            deliverAllGranted(permissionRequest);
            return;
        }
       // A request with a pending intent is not registered here; it only gets a notification. A
       // request with neither a pending intent nor a listener gets no action.
       if (permissionRequest.getPendingIntent() != null) {
            showNotification(permissionRequest);
        } else if (permissionRequest.getListener() != null) {
           // The has-been-run flag is written once, by the first listener request that does not
           // auto finish; showNotification posts nothing until it is set.
           boolean autoFinish = permissionRequest.isAutoFinish();
           if (!autoFinish) {
                SharedPreferences sp = permissionRequest.getContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
                boolean hasBeenRunInBackground = sp.getBoolean(PREF_HAS_BEEN_RUN, false);
                if (!hasBeenRunInBackground) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean(PREF_HAS_BEEN_RUN, true);
                    editor.apply();
                }
            }
            // Registration must come before the launch because the activity finds the request by
            // the id extra; an unknown id makes it finish at once.
            int requestId = registerRequest(permissionRequest);
            launchRequestActivity(requestId);
        }

    }
    /**
     * A permission the system has not granted returns false. A granted one with isShownRationale
     * returns the cached choice if present; otherwise the verify-again preference (default true)
     * forces false, and only when it is false is the stored granted flag (default false) returned.
     * Example: system grant, rationale shown, no cache, no prefs gives false.
     */
    public static boolean isGranted(Context context, Permission permission) {
        String permissionName = permission.getName();
        boolean granted = hasPermission(context, permissionName);
        boolean ignoreIfGranted = false;
        if (granted && permission.isShownRationale()) {
            SharedPreferences sp = context.getSharedPreferences( PREF_FILE ,Context.MODE_PRIVATE);
            if (grantedCache.containsKey(permissionName)) {
                return grantedCache.get(permissionName);
            }
            boolean doNotVerifyAgain = sp.getBoolean(permission.getName() + PREF_VERIFY_AGAIN, true);
            if (doNotVerifyAgain) {
                granted = ignoreIfGranted;
            } else {
                boolean ignore = sp.getBoolean(permission.getName() + PREF_GRANTED, false);
                granted = ignore;
            }
        }
        return granted;
    }

    public static boolean hasPermission(Context context, String permissionName) {
        return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Removes a request and delivers its results.
     */
    public static void cancelRequest(int requestId) {
        // An id that is unknown or already removed is ignored, so results are delivered at most
        // once even though both the dialog handlers and onDestroy reach this.
        PermissionRequest permissionRequest = requests.get(requestId);
        if (permissionRequest != null) {
            requests.remove(requestId);
            deliverResults(permissionRequest);
        }
    }

    /**
     * Returns true if any permission of the request already has a state. false is returned if all permissions are unknown.
     */
    static boolean hasBeenDecided(PermissionRequest permissionRequest) {
        for (Permission permission : permissionRequest.getPermissions()) {
            if (permission.getState() != Permission.PermissionState.Unknown) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers a permission request.
     */
    static int registerRequest(PermissionRequest permissionRequest) {
        synchronized (PermissionManager.class) {
            // Ids run 1, 2, 3 and so on, and are not reused within a process.
            requestCounter = (requestCounter + 1);
        }
        requests.put(requestCounter, permissionRequest);
        return requestCounter;
    }

    /**
     * Launches the permission request activity.
     */
    private static void launchRequestActivity(int requestId) {
        // The id must already be registered; the request's own context starts the activity.
        PermissionRequest permissionRequest = requests.get(requestId);
        Intent intent = new Intent(permissionRequest.getContext(), PermissionRequestActivity.class);
        intent.putExtra(PermissionManager.INTENT_EXTRA_PERMISSION_REQUEST_ID, requestId);
        // Starting an activity from a context that is not an Activity, such as a service, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(permissionRequest.getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        permissionRequest.getContext().startActivity(intent);
    }

    private static boolean checkAllGranted(PermissionRequest permissionRequest) {
        boolean allGranted = true;
        // Loops over a copy of the list while it sets states. An empty list returns true. Example:
        // CAMERA granted and LOCATION not marks CAMERA Granted and returns false.
        for (Permission permission : new ArrayList<>(permissionRequest.getPermissions())) {
            if (isGranted(permissionRequest.getContext(), permission)) {
                permission.setState(Permission.PermissionState.Granted);
            } else {
                allGranted = false;
            }
        }
        return allGranted;
    }

    private static void showNotification(PermissionRequest permissionRequest) {
        Context context = permissionRequest.getContext();
        // Only notify when the app has run before and no request with this code is registered
        PermissionRequest request = getRequest(permissionRequest.getRequestCode());

        SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // getRequest is given the request code here and looks it up in the same id registry.
        if (sp.getBoolean(PREF_HAS_BEEN_RUN, false) && request == null) {
            Intent intent = new Intent(permissionRequest.getContext(), PermissionRequestActivity.class);
            // The whole request is parcelled into the intent; handleOnCreate takes that branch and
            // registers a copy.
            intent.putExtra("permissionRequest", permissionRequest);
            // With a fixed request code and FLAG_UPDATE_CURRENT, a newer notification's extras
            // replace those of the earlier pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(permissionRequest.getContext(), AUTO_FINISH_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(permissionRequest.getContext())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(permissionRequest.getIcon());
            // A title or text resource id of 0 means unset. The default text is formatted with the
            // app's label, and the expanded big text makes the same choice.
            if (permissionRequest.getTitle() == 0) {
                builder.setContentTitle(context.getString(R.string.apiconcierge_notification_default_title));
            } else {
                builder.setContentTitle(context.getString(permissionRequest.getTitle()));
            }
            if (permissionRequest.getText() == 0) {
                builder.setContentText(String.format(context.getString(R.string.apiconcierge_notification_default_text), context.getString(context.getApplicationInfo().labelRes)));
            } else {
                builder.setContentText(context.getString(permissionRequest.getText()));
            }
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            if (permissionRequest.getText() == 0) {
                bigTextStyle.bigText(String.format(context.getString(R.string.apiconcierge_notification_default_text), context.getString(context.getApplicationInfo().labelRes)));
            } else {
                bigTextStyle.bigText(context.getString(permissionRequest.getText()));
            }
            builder.setStyle(bigTextStyle);

            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(AUTO_FINISH_NOTIFICATION_ID, notification);
        }
    }

    public static void startSkullAndCrossbonesActivity(Context context) {

        Intent intent = new Intent(context, BbciSkullAndCrossbonesActivity.class);

        if (!(context instanceof Activity)) {
            // starting an activity from a non-activity context needs a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Clears any posted notification before calling onAllGranted.
     */
    private static void deliverAllGranted(PermissionRequest permissionRequest) {
        cancelNotification(permissionRequest);
        permissionRequest.getListener().onAllGranted(permissionRequest);
    }

    private static void cancelNotification(PermissionRequest permissionRequest) {
        NotificationManager notificationManager = (NotificationManager) permissionRequest.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AUTO_FINISH_NOTIFICATION_ID);
    }

    private static void deliverResults(PermissionRequest permissionRequest) {
        // Each ungranted permission goes into deniedPermissions in request order. A required one
        // sets required and an optional one sets blocked. Example: required CAMERA and optional
        // LOCATION both denied sets both flags, and onRequired gets both.
        ArrayList<Permission> deniedPermissions = new ArrayList<>();
        boolean required = false;
        boolean blocked = false;
        for (Permission permission : permissionRequest.getPermissions()) {
            if (!permission.isGranted()) {
                if (permission.isRequired()) {
                    required = true;
                } else {
                    blocked = true;
                }
                deniedPermissions.add(permission);
            }
        }

        // A pending intent request sends the parcelled request back; the notification stays up
        // unless nothing was denied. A canceled pending intent is only logged.
        if (permissionRequest.getPendingIntent() != null) {
            Intent intent = new Intent();
            intent.putExtra("permissionRequest", permissionRequest);
            try {
                permissionRequest.getPendingIntent().send(permissionRequest.getContext(), AUTO_FINISH_NOTIFICATION_ID, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            if (!required && !blocked) {
                cancelNotification(permissionRequest);
            }
        } else {
            Permission[] deniedPermissionsArray = deniedPermissions.toArray(new Permission[deniedPermissions.size()]);
            // onRequired takes precedence over onOptional. When nothing was denied, the
            // notification is cleared, the broadcast is sent, and onAllGranted follows.
            if (required) {
                // Fired with permissions required for the feature
                permissionRequest.getListener().onRequired(permissionRequest, deniedPermissionsArray);
            } else if (blocked) {
                // Fired with optional permissions that were not granted
                permissionRequest.getListener().onOptional(permissionRequest, deniedPermissionsArray);
            } else {
                cancelNotification(permissionRequest);
                Intent intent = new Intent(ACTION_ALL_RUNTIME_PERMISSIONS_GRANTED);
                intent.setData(Uri.parse("package://" + permissionRequest.getContext().getPackageName()));
                permissionRequest.getContext().sendBroadcast(intent);
                permissionRequest.getListener().onAllGranted(permissionRequest);
            }
        }
    }


    static PermissionRequest getRequest(int requestId) {
        return requests.get(requestId);
    }

    /**
     * Rebuilds the parcelled result with the context, the listener and no pending intent, so deliverResults
     * takes the listener branch instead of sending again. The original parcelled request is
     * returned, not the rebuilt one.
     */
    static PermissionRequest handleIntent(Context context, Intent intent, PermissionListener listener) {
        // A null intent, or a missing or null extra, returns null without delivering anything. A
        // null listener throws only once the intent is known to be non-null.
        if (intent == null) {
            return null;
        }

        if (listener == null) {
            throw new IllegalArgumentException("Expect non-null listener");
        }

        if (!intent.hasExtra("permissionRequest")) {
            return null;
        }

        final PermissionRequest permissionRequest = intent.getParcelableExtra("permissionRequest");
        if (permissionRequest == null) {
            return null;
        }
        PermissionRequest request = new PermissionRequest.Builder(permissionRequest)
                .setContext(context)
                .setListener(listener)
                .setPendingIntent(null)
                .build();
        deliverResults(request);
        return permissionRequest;
    }

    /**
     * Both preference flags are written, but the cache stores only granted, so isGranted reads the
     * verify-again flag only when there is no cache entry, e.g. in a new process.
     */
    public static void saveGrantState(Context context, String permissionName, boolean granted, boolean doNotVerifyAgain) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(permissionName + PREF_GRANTED, granted).putBoolean(permissionName + PREF_VERIFY_AGAIN, doNotVerifyAgain).apply();
        grantedCache.put(permissionName, granted);
    }

}
