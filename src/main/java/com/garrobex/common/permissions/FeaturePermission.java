/*
 * Holds one Android permission's name, flags, PermissionInfo and optional PermissionGroupInfo, and
 * carries them across a Parcel. The Parcel constructor and writeToParcel must keep the same field
 * order. Equality and hashing compare the two info objects only by their name fields, so instances
 * rebuilt from a Parcel still match.
 */
package com.garrobex.common.permissions;

import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * FeaturePermission provides convenience storage for the information about one Android "permission."
 *
 * {@see PermissionInfo}
 */
public class FeaturePermission implements Parcelable {
    public final String permissionName;
    public final int flags;
    public final PermissionInfo permissionInfo;
    public final PermissionGroupInfo groupInfo;

    public FeaturePermission(final String permissionName, final int flags, final PermissionInfo permissionInfo, final PermissionGroupInfo groupInfo) {
        this.permissionName = permissionName;
        this.flags = flags;
        this.permissionInfo = permissionInfo;
        this.groupInfo = groupInfo;
    }

    /**
     * Reads in the exact order writeToParcel writes (string, int, then two parcelables);
     * reordering one side without the other would assign values to the wrong fields.
     */
    protected FeaturePermission(final Parcel in) {
        permissionName = in.readString();
        flags = in.readInt();
        permissionInfo = in.readParcelable(PermissionInfo.class.getClassLoader());
        groupInfo = in.readParcelable(PermissionGroupInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(permissionName);
        // The field is written via this.flags because the parameter shadows it; the parameter is
        // only the write-flag value passed on to the nested parcelables.
        dest.writeInt(this.flags);
        dest.writeParcelable(permissionInfo, flags);
        dest.writeParcelable(groupInfo, flags);
    }

    public static final Creator<FeaturePermission> CREATOR = new Creator<FeaturePermission>() {
        @Override
        public FeaturePermission createFromParcel(final Parcel in) {
            return new FeaturePermission(in);
        }

        @Override
        public FeaturePermission[] newArray(final int size) {
            return new FeaturePermission[size];
        }
    };

    @Override
    public boolean equals(final Object o) {
        boolean equal = false;
        if (o instanceof  FeaturePermission) {
            final FeaturePermission that = (FeaturePermission)o;
            // A null group matches only another null group: same name, flags and permission name
            // with both groups null gives true, but one null and one non-null gives false.
            equal = this.permissionName.equals(that.permissionName) &&
                    this.flags == that.flags &&
                    Objects.equals(this.permissionInfo.name, that.permissionInfo.name) &&
                    (this.groupInfo == null ? that.groupInfo == null
                            : that.groupInfo != null && this.groupInfo.name.equals(that.groupInfo.name));
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes the same name fields that equals compares, with a null group hashed as null, so
        // equal instances get equal hashes.
        return Objects.hash(permissionName, flags, permissionInfo.name, (groupInfo == null ? groupInfo : groupInfo.name));
    }
}
