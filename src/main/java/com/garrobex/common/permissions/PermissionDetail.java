/*
 * Holds one permission's name, its explanation string resource, and the cached PermissionInfo and
 * PermissionGroupInfo, and moves them through a Parcel so a PermissionRequest or dialog arguments
 * can carry them. Equality and hashing compare the name and the resource id. For the cached info
 * objects they compare only their names, not the objects themselves, so two details built from
 * separate PackageManager lookups still match inside a HashSet.
 */
package com.garrobex.common.permissions;

import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A reference to a permission with human-readable information and resources.
 */
public class PermissionDetail implements Parcelable {

    /** The technical name of the permission. */
    public final String permissionName;

    /** The resource identifier of a human-readable explanation of why the permission is required. */
    public final int explanationRes;

    /** Cached information about the permission. */
    public final PermissionInfo permissionInfo;

    /** Cached information about the permission group -- may be null. */
    public final PermissionGroupInfo groupInfo;

    /**
     * Reads the fields in exactly the order writeToParcel writes them: name, resource id,
     * permission info, then group info. Changing one order without the other misreads every field
     * after the change.
     */
    protected PermissionDetail(Parcel in) {
        permissionName = in.readString();
        explanationRes = in.readInt();
        permissionInfo = in.readParcelable(PermissionInfo.class.getClassLoader());
        groupInfo = in.readParcelable(PermissionGroupInfo.class.getClassLoader());
    }

    public PermissionDetail(String permissionName, int explanationRes, PermissionInfo permissionInfo, PermissionGroupInfo groupInfo) {
        this.permissionName = permissionName;
        this.explanationRes = explanationRes;
        this.permissionInfo = permissionInfo;
        this.groupInfo = groupInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PermissionDetail) {
            PermissionDetail other = (PermissionDetail) obj;
            // A null groupInfo matches only another null groupInfo; otherwise the group names must
            // be equal. Both details must have a non-null permissionInfo.
            return (permissionName.equals(other.permissionName)
                    && explanationRes == other.explanationRes
                    && Objects.equals(permissionInfo.name, other.permissionInfo.name)
                    && (groupInfo == null
                            ? other.groupInfo == null
                            : other.groupInfo != null && groupInfo.name.equals(other.groupInfo.name)));
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, using null for a missing group, so
        // equal details always produce the same hash.
        return Objects.hash(permissionName,
                explanationRes,
                permissionInfo.name,
                groupInfo == null ? groupInfo : groupInfo.name);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(permissionName);
        dest.writeInt(explanationRes);
        dest.writeParcelable(permissionInfo, flags);
        dest.writeParcelable(groupInfo, flags);
    }

    /**
     * The Parcelable creator; PermissionRequest passes it to createTypedArrayList to rebuild each
     * detail.
     */
    public static final Parcelable.Creator<PermissionDetail> CREATOR = new Parcelable.Creator<PermissionDetail>() {
        @Override
        public PermissionDetail createFromParcel(Parcel in) {
            return new PermissionDetail(in);
        }

        @Override
        public PermissionDetail[] newArray(int size) {
            return new PermissionDetail[size];
        }
    };
}
