/*
 * Describes one permission request: the permissions to ask for, rationale and settings behaviour,
 * an optional Intent and PendingIntent, request code, timeout, retry count and notification
 * resources. The public Builder checks the context and listener and fills defaults; a second
 * Builder copies an existing request so individual fields can be changed. The object is
 * Parcelable, but writeToParcel never writes context or listener, so a request rebuilt from a
 * Parcel has both null; the package-private setContext and setListener on a copying Builder can
 * supply them again.
 */
package com.garrobex.runtimepermissions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds information about the permission request.
 */
public class PermissionRequest implements Parcelable {

    private final boolean showRationale;
    /**
     * Shared with the Builder that built the request; the public Builder constructor copies the
     * caller's list, but the copying constructor passes the same list on.
     */
    private final List<Permission> permissions;
    private final String rationale;

    private final PendingIntent pendingIntent;
    private final Intent intent;
    private final int requestCode;
    private final int timeout;
    private final int retryCount;
    private final boolean showSettings;
    private final boolean finishOnDeny;

    private final boolean autoFinish;
    /**
     * Notification icon, title and text resource ids; 0 for the title or text means the default.
     */
    private final int icon;
    private final int title;
    private final int text;
    private Context context = null;
    private PermissionListener listener = null;

    /**
     * Reads in the same order as writeToParcel; every boolean except autoFinish is stored as an
     * int of 1 or 0.
     */
    private PermissionRequest(Parcel in) {
        showRationale = in.readInt() == 1;
        rationale = in.readString();
        pendingIntent = in.readParcelable(PermissionRequest.class.getClassLoader());
        intent = in.readParcelable(PermissionRequest.class.getClassLoader());
        permissions = new ArrayList<>();
        // Entries are rebuilt with Permission.CREATOR, so each permission's state and requested
        // flag travel with the request.
        in.readTypedList(permissions, Permission.CREATOR);
        requestCode = in.readInt();
        timeout = in.readInt();
        retryCount = in.readInt();
        showSettings = in.readInt() == 1;
        finishOnDeny = in.readInt() == 1;

        boolean autoFinish;
        // If reading the autoFinish byte throws, autoFinish falls back to false instead of failing
        // the whole read.
        try {
            autoFinish = in.readByte() != 0;
        } catch (Exception e) {
            autoFinish = false;
        }
        this.autoFinish = autoFinish;
        icon = in.readInt();
        title = in.readInt();
        text = in.readInt();
    }

    private PermissionRequest(Builder builder) {
        rationale = builder.rationale;
        context = builder.context;
        showRationale = builder.showRationale;
        autoFinish = builder.autoFinish;
        permissions = builder.permissions;
        listener = builder.listener;
        pendingIntent = builder.pendingIntent;
        intent = builder.intent;
        requestCode = builder.requestCode;
        timeout = builder.timeout;
        retryCount = builder.retryCount;
        showSettings = builder.showSettings;
        finishOnDeny = builder.finishOnDeny;
        icon = builder.icon;
        title = builder.title;
        text = builder.text;
    }

    Context getContext() {
        return context;
    }

    public boolean isShowRationale() {
        return showRationale;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public PermissionListener getListener() {
        return listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isFinishOnDeny() {
        return finishOnDeny;
    }

    boolean isAutoFinish() {
        return autoFinish;
    }

    public boolean isShowSettings() {
        return showSettings;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }

    public int getText() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format, and the Parcel constructor must mirror any
        // change. Example: a new int written between retryCount and showSettings, without a
        // matching read, would be read back as showSettings.
        dest.writeInt(showRationale ? 1 : 0);
        dest.writeString(rationale);
        dest.writeParcelable(pendingIntent, 0);
        dest.writeParcelable(intent, 0);
        // writeTypedList calls Permission.writeToParcel for each entry.
        dest.writeTypedList(permissions);
        dest.writeInt(requestCode);
        dest.writeInt(timeout);
        dest.writeInt(retryCount);
        dest.writeInt(showSettings ? 1 : 0);
        dest.writeInt(finishOnDeny ? 1 : 0);
        // autoFinish is written as a byte, matching readByte in the Parcel constructor.
        dest.writeByte((byte) (autoFinish ? 1 : 0));
        dest.writeInt(icon);
        dest.writeInt(title);
        dest.writeInt(text);
    }

    public static final Parcelable.Creator<PermissionRequest> CREATOR =
            new Parcelable.Creator<PermissionRequest>() {
                @Override
                public PermissionRequest createFromParcel(Parcel in) {
                    return new PermissionRequest(in);
                }

                @Override
                public PermissionRequest[] newArray(int size) {
                    return new PermissionRequest[size];
                }
            };

    public static class Builder {

        private boolean autoFinish;
        private List<Permission> permissions;
        private String rationale;
        private Context context;
        private PermissionListener listener;
        private boolean showRationale;
        private Intent intent;
        private PendingIntent pendingIntent;
        private int requestCode;
        private int timeout;
        private int retryCount;
        /**
         * Defaults to true, while every other flag defaults to false.
         */
        private boolean showSettings = true;
        private boolean finishOnDeny;
        private int icon;
        private int title;
        private int text;

        /**
         * Create a builder with the minimum fields needed for making a permission request.
         *
         * @param context     the mandatory field to hold the context.
         * @param permissions the list of permissions (that may have both required and optional).
         * @param listener    the listener to get the data on permission(s) state.
         */
        public Builder(Context context, List<Permission> permissions, PermissionListener listener) {
            // Fails fast with IllegalArgumentException on a null context or listener; a null
            // permissions list fails later, in the ArrayList copy, with NullPointerException.
            if (context == null) {
                throw new IllegalArgumentException("Expect non-null context");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Expect a valid listener");
            }
            this.context = context;
            this.listener = listener;

            // Defaults: no rationale shown, no auto-finish, empty rationale text, and request
            // code, retry count and timeout all 0.
            this.showRationale = false;
            this.autoFinish = false;
            this.rationale = "";
            // Copies the caller's list so later changes to it do not reach the request.
            this.permissions = new ArrayList<>(permissions);
            this.requestCode = 0;
            this.retryCount = 0;
            this.timeout = 0;
        }

        /**
         * Copies every field of an existing request, context and listener included, without null
         * checks; the permissions list is shared rather than copied, so changes through either
         * object are seen by both.
         */
        public Builder(PermissionRequest request) {
            this.autoFinish = request.autoFinish;
            this.intent = request.intent;
            this.showSettings = request.showSettings;
            this.icon = request.icon;
            this.title = request.title;
            this.text = request.text;
            this.context = request.context;
            this.listener = request.listener;
            this.showRationale = request.showRationale;
            this.rationale = request.rationale;
            this.permissions = request.permissions;
            this.pendingIntent = request.pendingIntent;
            this.requestCode = request.requestCode;
            this.timeout = request.timeout;
            this.retryCount = request.retryCount;
            this.finishOnDeny = request.finishOnDeny;
        }

        public Builder setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        /**
         * Package-private, as is setListener; in the shown code these are the only way to replace
         * context or listener after the constructor, which matters for requests read from a
         * Parcel.
         */
        Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        Builder setListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setShowRationale(boolean showRationale) {
            this.showRationale = showRationale;
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }

        public Builder setFinishOnDeny(boolean finishOnDeny) {
            this.finishOnDeny = finishOnDeny;
            return this;
        }
    }
}
