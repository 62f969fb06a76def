/*
 * Carries one boolean, whether all permissions are held, across a Parcel by wrapping it in a
 * Bundle; the Parcel constructor reads back the same key that writeToParcel writes.
 */
package com.garrobex.concierge;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class AllPermissionsResult implements Parcelable {

    /**
     * Raw Creator whose framework methods, createFromParcel and newArray, simply forward to
     * parseParcel and newArrayOf.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public AllPermissionsResult parseParcel(Parcel source) {
            return new AllPermissionsResult(source);
        }

        public AllPermissionsResult[] newArrayOf(int size) {
            return new AllPermissionsResult[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

    };
    protected boolean allPermissions;

    public AllPermissionsResult(Parcel parcel) {
        // A Bundle without the key yields false, so an absent value reads as not all granted.
        this(parcel.readBundle(AllPermissionsResult.class.getClassLoader())
               .getBoolean("com.garrobex.concierge.BUNDLE_HAS_ALL_PERMISSIONS", false));
    }

    public AllPermissionsResult(boolean hasAll) {
        allPermissions = hasAll;
    }

    public boolean hasAllPermissions() {
        return allPermissions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Wrapping the flag in a Bundle gives the key-based format that the Parcel constructor
        // expects.
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.garrobex.concierge.BUNDLE_HAS_ALL_PERMISSIONS", allPermissions);
        dest.writeBundle(bundle);
    }
}
