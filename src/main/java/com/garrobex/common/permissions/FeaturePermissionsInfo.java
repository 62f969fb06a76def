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

/**
 * FeaturePermissionsInfo provides convenience storage for the information about a feature.
 * This enables quick access to the feature's associated Android "permissions."
 *
 * {@see PermissionInfo}
 */
public class FeaturePermissionsInfo implements Parcelable {
    public final int version;
    public final int flags;
    public final Set<FeaturePermission> permissions;

    private FeaturePermissionsInfo(final int version, final int flags, final Set<FeaturePermission> permissions) {
        this.flags = flags;
        this.version = version;
        this.permissions = permissions;
    }

    /**
     * Reads flags, then version, then permissions, matching writeToParcel. The list is put back
     * into a HashSet, so entries equal under FeaturePermission.equals collapse into one.
     */
    protected FeaturePermissionsInfo(final Parcel in) {
        flags = in.readInt();
        version = in.readInt();
        permissions = new HashSet<>(in.createTypedArrayList(FeaturePermission.CREATOR));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.flags);
        dest.writeInt(version);
        // Copied to an ArrayList because writeTypedList takes a List. Element order follows the
        // set's iteration order.
        dest.writeTypedList(new ArrayList<>(permissions));
    }

    public static final Creator<FeaturePermissionsInfo> CREATOR = new Creator<FeaturePermissionsInfo>() {
        @Override
        public FeaturePermissionsInfo createFromParcel(final Parcel in) {
            return new FeaturePermissionsInfo(in);
        }

        @Override
        public FeaturePermissionsInfo[] newArray(final int size) {
            return new FeaturePermissionsInfo[size];
        }
    };

    /**
     * FeaturePermissionsInfoBuilder allows you to build {@link FeaturePermissionsInfo} objects.
     */
    public static class FeaturePermissionsInfoBuilder {
        private int version;
        private int flags;
        private Set<FeaturePermission> permissions;

        public FeaturePermissionsInfoBuilder() {
            version = 0;
            flags = 0;
            permissions = new HashSet<>();
        }

        /**
         * Sets the version of this {@link FeaturePermissionsInfo}.
         *
         * @param version the version of this {@link FeaturePermissionsInfo}, must be non-zero
         * @return the builder, to allow calls to be chained
         */
        public FeaturePermissionsInfoBuilder setVersion(final int version) {
            this.version = version;
            return this;
        }


        /**
         * Sets the flags to be associated with this {@link FeaturePermissionsInfo}.
         *
         * @param flags The flags to attach to this {@link FeaturePermissionsInfo}.
         * @return the builder, to allow calls to be chained
         */
        public FeaturePermissionsInfoBuilder setFlags(final int flags) {
            this.flags = flags;
            return this;
        }

        /**
         * Add a permission to this {@link FeaturePermissionsInfo}.
         *
         * @param permission the permission to add
         * @return the builder, to allow calls to be chained
         */
        public FeaturePermissionsInfoBuilder addPermission(final Context context, final String permission, final int flags) {
            // If the permission lookup fails, nothing is added. If only the group lookup fails,
            // the permission is still added with a null groupInfo. The flags argument belongs to
            // that one permission and is separate from the builder's own flags.
            PermissionGroupInfo groupInfo = null;
            PermissionInfo permissionInfo = null;
            try {
                permissionInfo = context.getPackageManager().getPermissionInfo(permission, 0);
                final String group = permissionInfo.group;
                groupInfo = context.getPackageManager().getPermissionGroupInfo(group, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.errorWithThrowable(String.format("could not retrieve permission info for %s", permission), e);
            }

            if (permissionInfo != null) {
                permissions.add(new FeaturePermission(permission, flags, permissionInfo, groupInfo));
            }
            return this;
        }

        /**
         * Returns null unless version and flags are both non-zero and at least one permission was
         * added, so callers must check for null. With the builder defaults of 0, 0 and an empty
         * set, build() returns null.
         */
        public FeaturePermissionsInfo build() {
            return (this.version == 0 || this.flags == 0 || permissions.isEmpty()) ? null : new FeaturePermissionsInfo(version, flags, permissions);
        }
    }
}
