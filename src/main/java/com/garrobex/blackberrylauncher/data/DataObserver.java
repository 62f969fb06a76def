/*
 * Turns installer session callbacks and managed-profile removal broadcasts into event-bus posts.
 * Session ids are mapped to package names when a session is created or first seen, so that the
 * later progress and finish callbacks, which carry only the id, can still name the package. A
 * session's post-finish lookup ends with onFinished, which posts the final state and then drops
 * the mapping. The profile receiver is separate and keeps no state of its own.
 */
package com.garrobex.blackberrylauncher.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.SparseArray;

import com.garrobex.blackberrylauncher.events.ProgressEvent;
import com.garrobex.blackberrylauncher.events.UserSerialEvent;
import com.garrobex.common.LauncherApplication;

/**
 * Watches installer sessions and removed profiles, and posts them on the event bus:
 * ProgressEvent per installing package (progress, then success or failure) and UserSerialEvent
 * when a managed profile goes away. Registers itself on construction, like LauncherAppsCallback.
 */
public class DataObserver extends PackageInstaller.SessionCallback {
    /**
     * Package name per session, kept because a finished session can no longer be looked up.
     */
    private final SparseArray<String> sessionPackages = new SparseArray<>();
    private final PackageInstaller installer;

    public DataObserver() {
        Context context = LauncherApplication.getAppContext();
        installer = context.getPackageManager().getPackageInstaller();
        // With a main-looper Handler every session callback runs on the main thread, so
        // sessionPackages is only read and written from there.
        installer.registerSessionCallback(this, new Handler(Looper.getMainLooper()));

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UserHandle user = intent.getParcelableExtra(Intent.EXTRA_USER);
                UserSerialEvent.post(context, user);
            }
        }, new IntentFilter(Intent.ACTION_MANAGED_PROFILE_REMOVED));
    }

    /**
     * Tries the cache first and asks the installer only on a miss; when neither knows the session,
     * null is returned and the callers post that null unchanged.
     */
    private String packageOf(int sessionId) {
        String packageName = sessionPackages.get(sessionId);
        if (packageName == null) {
            PackageInstaller.SessionInfo info = installer.getSessionInfo(sessionId);
            if (info != null) {
                packageName = info.getAppPackageName();
                sessionPackages.put(sessionId, packageName);
            }
        }
        return packageName;
    }

    @Override
    public void onCreated(int sessionId) {
        // A session with no package name is neither cached nor posted, so packageOf will query the
        // installer again for it later.
        PackageInstaller.SessionInfo info = installer.getSessionInfo(sessionId);
        if (info != null && info.getAppPackageName() != null) {
            sessionPackages.put(sessionId, info.getAppPackageName());
            CharSequence label = info.getAppLabel();
            ProgressEvent.postProgressWithIcon(info.getAppPackageName(), label == null ? null : label.toString(),
                    info.getAppIcon(), info.getProgress());
        }
    }

    @Override
    public void onBadgingChanged(int sessionId) {
        // A new label or icon reposts the full progress event with the icon and refreshes the
        // cached package name.
        onCreated(sessionId);
    }

    @Override
    public void onActiveChanged(int sessionId, boolean active) {
    }

    @Override
    public void onProgressChanged(int sessionId, float progress) {
        ProgressEvent.postProgress(packageOf(sessionId), progress);
    }

    @Override
    public void onFinished(int sessionId, boolean success) {
        ProgressEvent.postState(packageOf(sessionId), success);
        // The mapping is removed only after the post, since packageOf needs it to name the package
        // of a session the installer has already finished.
        sessionPackages.remove(sessionId);
    }
}
