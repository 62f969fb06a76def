package com.garrobex.blackberrylauncher.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Utility methods for working with package and application information
 */
public class PackageChecks {

    /**
     * One-element array so a failed lookup is cached too. After the first call the platform
     * signature is never fetched again, and a null result keeps isPlatformSigned false for the
     * process lifetime.
     */
    private static Signature[] cachedPlatformSignatures;

    private static Signature fetchPlatformSignature(final PackageManager pm) {
        PackageInfo platformInfo;
        try {
            // "android" is the platform package. GET_SIGNATURES is needed or the signatures field
            // stays unset.
            platformInfo = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }

        // Only the first signature is compared, for both the platform and the package.
        return getFirstSignature(platformInfo);
    }

    /**
     * Called to see whether the ApplicationInfo object belongs to a system application
     *
     * @param appInfo ApplicationInfo object
     * @return boolean telling whether appInfo is a system app
     */
    public static boolean isSystemApp(final ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Called to see whether the PackageInfo object is for a system application
     *
     * @param packageInfo PackageInfo object
     * @return boolean indicating whether packageInfo is for a system app
     */
    public static boolean isSystemPackage(final PackageInfo packageInfo) {
        return isSystemApp(packageInfo.applicationInfo);
    }

    /**
     * Called to see whether the ApplicationInfo object is for a system
     * package that has been updated
     *
     * @param appInfo ApplicationInfo object
     * @return boolean indicating whether it is an updated system package or not
     */
    public static boolean isUpdatedSystemApp(final ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    /**
     * Called to see whether the PackageInfo object is for a system package that
     * has been updated
     *
     * @param packageInfo PackageInfo object
     * @return boolean telling whether packageInfo is for a system app that has
     * been updated
     */
    public static boolean isUpdatedSystemPackage(final PackageInfo packageInfo) {
        // Requires FLAG_SYSTEM as well as FLAG_UPDATED_SYSTEM_APP.
        return isSystemApp(packageInfo.applicationInfo)
                && isUpdatedSystemApp(packageInfo.applicationInfo);
    }

    /**
     * Called to see whether the PackageInfo object is for a platform signed
     * package
     *
     * @param pm PackageManager
     * @param packageInfo PackageInfo object
     * @return boolean telling whether packageInfo is signed with the platform
     * signature
     */
    public static boolean isPlatformSigned(final PackageManager pm,
            final PackageInfo packageInfo) {
        if (cachedPlatformSignatures == null) {
            cachedPlatformSignatures = new Signature[1];
            // The PackageManager passed on the first call decides the cached value for all later
            // callers.
            cachedPlatformSignatures[0] = fetchPlatformSignature(pm);
        }
        // If we can't get the platform signature, or it is null, default to
        // being false
        if (cachedPlatformSignatures[0] == null) {
            return false;
        }

        final Signature packageSignature = getFirstSignature(packageInfo);
        // A package with no signatures gives null here, and equals returns false.
        return cachedPlatformSignatures[0].equals(packageSignature);
    }

    /**
     * Returns null for a null PackageInfo or a null or empty signatures array.
     */
    private static Signature getFirstSignature(final PackageInfo pkg) {
        if (pkg != null && pkg.signatures != null && pkg.signatures.length > 0) {
            return pkg.signatures[0];
        }
        return null;
    }
}
