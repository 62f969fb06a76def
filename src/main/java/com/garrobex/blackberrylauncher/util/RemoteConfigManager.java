/*
 * Keeps one shared wrapper around Firebase Remote Config and hands string values back through a
 * callback. Each getInstance call overwrites the static enabled flag. The Firebase instance and
 * its XML defaults are set up only if the flag was true when the singleton was first built;
 * otherwise fetchString does nothing.
 */
package com.garrobex.blackberrylauncher.util;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class RemoteConfigManager {

    private static boolean enabled;
    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig firebaseConfig = null;

    public interface ValueCallback {
        void onValueReceived(String value);
    }

    private RemoteConfigManager() {
        if (!enabled) {
            return;
        }

        firebaseConfig = FirebaseRemoteConfig.getInstance();
        firebaseConfig.setDefaults(R.xml.firebase_defaults);
    }

    /**
     * The flag is static, so this call also switches fetchString on or off for every earlier
     * holder of the instance.
     */
    public static RemoteConfigManager getInstance(boolean isEnabled) {
        RemoteConfigManager.enabled = isEnabled;
        if(instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    public void fetchString(final String key, final ValueCallback callback) {
        // When disabled, the callback is never invoked, so callers must not wait on it.
        if (!enabled) {
            return;
        }

        if (firebaseConfig != null) {
            firebaseConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // A failed fetch still falls through to the read below, so the callback gets
                    // the defaults or the last activated values.
                    if (task.isSuccessful()) {
                        firebaseConfig.activateFetched();
                    } else {
                        Logger.errorMessage("Could not update FirebaseRemoteConfig");
                    }
                    String value = firebaseConfig.getString(key);
                    callback.onValueReceived(value);
                }
            });
        }
    }
}
