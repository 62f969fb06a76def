/*
 * Keeps a set of package names that the package installer had a session for. These are the
 * sessions present when the single instance is built, plus each session created afterwards,
 * reported through a callback on the main looper. Every read and write of the set is synchronized
 * on the instance, so callback and caller threads can share it. Names leave the set only through
 * remove. isComponentUnavailable is separate: it asks LauncherApps whether a component is missing
 * for the profile with a given serial number.
 */
package com.garrobex.blackberrylauncher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.HashSet;

/**
 * Remembers the packages whose install the package installer reported, so that the app gets a
 * home-screen shortcut when it arrives. DataAgent forgets a package once it changed or went away.
 */
public class PackageTracker {
    private static PackageTracker instance;

    private final HashSet<String> trackedPackages = new HashSet<>();

    /**
     * Needs LauncherApplication.onCreate to have run first, since getAppContext reads the instance
     * that onCreate sets.
     */
    private PackageTracker() {
        final PackageInstaller installer =
                LauncherApplication.getAppContext().getPackageManager().getPackageInstaller();
        // Scanning the existing sessions first catches installs that were already under way before
        // this tracker existed.
        for (PackageInstaller.SessionInfo info : installer.getAllSessions()) {
            track(info);
        }
        // Only onCreated acts, so finished or failed sessions stay in the set until remove is
        // called.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int sessionId) {
                // A session that is already gone by now can yield null info, which track skips.
                track(installer.getSessionInfo(sessionId));
            }

            @Override
            public void onBadgingChanged(int sessionId) {
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
            }

            @Override
            public void onFinished(int sessionId, boolean success) {
            }
        }, new Handler(Looper.getMainLooper()));
    }

    public static synchronized PackageTracker getInstance() {
        if (instance == null) {
            instance = new PackageTracker();
        }
        return instance;
    }

    private synchronized void track(PackageInstaller.SessionInfo info) {
        if (info != null && info.getAppPackageName() != null) {
            trackedPackages.add(info.getAppPackageName());
        }
    }

    public synchronized boolean isTracked(String packageName) {
        return trackedPackages.contains(packageName);
    }

    public synchronized void remove(String packageName) {
        trackedPackages.remove(packageName);
    }

    /**
     * True when the user exists but the activity is not installed for it (yet).
     */
    public boolean isComponentUnavailable(ComponentName component, long userSerial) {
        // Only an existing profile whose activity list lacks the component gives true; a null
        // component, an unknown serial or a SecurityException all give false.
        if (component == null) {
            return false;
        }
        Context context = LauncherApplication.getAppContext();
        UserHandle user = ((UserManager) context.getSystemService(Context.USER_SERVICE)).getUserForSerialNumber(userSerial);
        if (user == null) {
            return false;
        }
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        try {
            for (LauncherActivityInfo info : launcherApps.getActivityList(component.getPackageName(), user)) {
                if (component.equals(info.getComponentName())) {
                    return false;
                }
            }
        } catch (SecurityException e) {
            Logger.warnMessage("Unable to list activities of " + component.getPackageName() + ": " + e.getMessage());
            return false;
        }
        return true;
    }
}
