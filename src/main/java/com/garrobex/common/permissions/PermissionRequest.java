/*
 * Bundles a dialog title, an explanation and a set of PermissionDetail values into a Parcelable
 * that activities pass through an intent extra. Instances come either from a Parcel or from the
 * Builder. The Builder looks up each permission through the PackageManager and returns null unless
 * the title, the explanation and at least one permission are set. The permission set travels as a
 * typed list and is rebuilt as a HashSet, so entries equal by PermissionDetail.equals collapse on
 * the way back.
 */
package com.garrobex.common.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PermissionRequest implements Parcelable {

    /** Resource identifier for a dialog title. */
    public final int titleRes;

    /** Resource identifier for a dialog explanation. */
    public final int explanationRes;

    /**
     * A set of permissions required for functionality of a dependent activity
     */
    public final Set<PermissionDetail> permissions;

    private PermissionRequest(int titleRes, int explanationRes, Set<PermissionDetail> permissions) {
        this.titleRes = titleRes;
        this.explanationRes = explanationRes;
        this.permissions = permissions;
    }

    /**
     * The field order must match writeToParcel: explanation, then title, then the typed list.
     */
    protected PermissionRequest(Parcel in) {
        explanationRes = in.readInt();
        titleRes = in.readInt();
        permissions = new HashSet<>(in.createTypedArrayList(PermissionDetail.CREATOR));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(explanationRes);
        dest.writeInt(titleRes);
        // The set is copied into a list so it can be written as a typed list. Its order in the
        // parcel follows the set's iteration order.
        dest.writeTypedList(new ArrayList<>(permissions));
    }

    public static final Creator<PermissionRequest> CREATOR = new Creator<PermissionRequest>() {
        @Override
        public PermissionRequest createFromParcel(Parcel in) {
            return new PermissionRequest(in);
        }

        @Override
        public PermissionRequest[] newArray(int size) {
            return new PermissionRequest[size];
        }
    };

    /**
     * Builder to help manage creation of a correctly populated {@link PermissionRequest} object.
     */
    public static class Builder {

        private int explanationRes;

        private int titleRes;

        private Set<PermissionDetail> permissions;

        /**
         * Zero marks a resource as unset, and build rejects it.
         */
        public Builder() {
            explanationRes = 0;
            titleRes = 0;
            permissions = new HashSet<>();
        }

        public Builder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setExplanation(int explanationRes) {
            this.explanationRes = explanationRes;
            return this;
        }

        /**
         * If the permission itself is unknown, permissionInfo stays null and nothing is added. If
         * only the group lookup throws, the detail is added with a null groupInfo. Details equal
         * to one already added collapse in the set.
         */
        public Builder addPermission(Context context, String permission, int explanation) {
            PermissionInfo permissionInfo = null;
            PermissionGroupInfo groupInfo = null;
            try {
                permissionInfo =
                        context.getPackageManager().getPermissionInfo(permission, 0);
                String group = permissionInfo.group;
                groupInfo = context.getPackageManager().getPermissionGroupInfo(group, 0);
            } catch (PackageManager.NameNotFoundException x) {
                Logger.errorWithThrowable(String.format("could not retrieve permission info for %s", permission), x);
                groupInfo = null;
            }

            if (permissionInfo != null) {
                permissions.add(new PermissionDetail(permission,
                        explanation,
                        permissionInfo,
                        groupInfo));
            }
            return this;
        }

        public PermissionRequest build() {
            // Example: calling setTitle and adding one known permission, but never calling
            // setExplanation, leaves explanationRes at 0, so build returns null.
            if (explanationRes == 0
                    || titleRes == 0
                    || permissions.isEmpty()) {
                // this PermissionRequest Object is invalid
                return null;
            }
            else {
                // The builder's own set is handed over, not copied, so later addPermission calls
                // on the same builder change this request's permissions.
                return new PermissionRequest(titleRes, explanationRes, permissions);
            }
        }
    }
}
