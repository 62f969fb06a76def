package com.garrobex.runtimepermissions;

/**
 * Receives the outcome of a {@link PermissionRequest}. Exactly one method is called per request.
 */
public interface PermissionListener {

    /**
     * Every permission of the request is granted.
     */
    void onAllGranted(PermissionRequest request);

    /**
     * Some required permissions are not granted.
     *
     * @param permissions all permissions of the request that are not granted
     */
    void onRequired(PermissionRequest request, Permission[] permissions);

    /**
     * All required permissions are granted, but some optional ones are not.
     *
     * @param permissions the optional permissions that are not granted
     */
    void onOptional(PermissionRequest request, Permission[] permissions);
}
