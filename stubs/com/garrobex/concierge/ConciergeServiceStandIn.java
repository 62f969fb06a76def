package com.garrobex.concierge;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in (not vendor code) for the vendor's subscription (concierge) service, which this machine
 * lacks. A host registers it at ConciergeManager's authority, com.garrobex.concierge.service. It
 * answers only ConciergeManager's two calls: the licence query, always NOT_PAID, and whether the
 * service holds the permissions it needs, from their real grant state.
 */
public class ConciergeServiceStandIn extends ContentProvider {

    /** The permissions the service needs to work. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("queryLicense".equals(method)) {
            ConciergeContract.ConciergeLicenseQueryResult result = new ConciergeContract.ConciergeLicenseQueryResult();
            result.packageName = arg;
            result.licenseState = SubscriptionState.NOT_PAID;
            return result.toBundle();
        }
        if ("hasAllPermissions".equals(method)) {
            boolean hasAll = true;
            for (String permission : PERMISSIONS) {
                hasAll &= getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            Bundle reply = new Bundle();
            reply.putBoolean("com.garrobex.concierge.BUNDLE_HAS_ALL_PERMISSIONS", hasAll);
            return reply;
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
