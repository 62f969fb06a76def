/*
 * Stops the Firebase instance-ID service on creation whenever the launcher reports Google services
 * disabled.
 */
package com.garrobex.blackberrylauncher.util;

import com.garrobex.blackberrylauncher.LauncherUtils;

public class FireBaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService {
    @Override 
    public void onCreate() {
        if(LauncherUtils.isGoogleServicesDisabled()) {
            stopSelf();
        }
        super.onCreate();
    }
}
