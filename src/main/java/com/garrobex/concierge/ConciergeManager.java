/*
 * Singleton client for the concierge service's content provider, working in two ways: one-shot
 * requests and change observers. License and permission state come from ContentResolver.call, and
 * modules come from a query. Every failure is logged and turned into a default value. The two
 * listener lists are guarded by the instance lock. One observer per list is registered when its
 * first listener arrives and is unregistered when its last listener leaves. Callbacks run on the
 * main thread and iterate over copies of the lists, so a listener may add or remove itself during
 * a callback.
 */
package com.garrobex.concierge;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garrobex.common.LauncherApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the concierge service, which answers through its content provider
 * (content://com.garrobex.concierge.service/...): the subscription state of an app, its modules,
 * and whether the service holds all its permissions. Without the service every query fails, and an
 * app's subscription counts as not paid.
 */
public final class ConciergeManager {

    private static final String LOG_TAG = "ConciergeManager";

    private static final String AUTHORITY = "com.garrobex.concierge.service";
    /**
     * All three URIs share the authority; observers are registered with descendants included, so a
     * change on a sub-path such as …/modules/pkg also reaches them.
     */
    private static final Uri MODULES_URI = Uri.parse("content://" + AUTHORITY + "/modules");
    private static final Uri LICENSE_URI = Uri.parse("content://" + AUTHORITY + "/license");
    private static final Uri PERMISSIONS_URI = Uri.parse("content://" + AUTHORITY + "/permissions");

    private static final String METHOD_QUERY_LICENSE = "queryLicense";
    private static final String METHOD_HAS_ALL_PERMISSIONS = "hasAllPermissions";
    /**
     * Key of the boolean in the permissions reply; a reply without it reads as false.
     */
    private static final String KEY_HAS_ALL_PERMISSIONS =
            "com.garrobex.concierge.BUNDLE_HAS_ALL_PERMISSIONS";

    /**
     * Created lazily under the class lock in getInstance and never replaced.
     */
    private static ConciergeManager instance;

    /**
     * Main-looper handler: observer callbacks and the first permission result are delivered on the
     * main thread, whatever thread registered.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both lists are changed only under the instance lock; callbacks read them only through
     * copies.
     */
    private final List<ModuleListener> moduleListeners = new ArrayList<>();
    private final List<AllPermissionsListener> permissionsListeners = new ArrayList<>();
    /**
     * Set while moduleListeners is non-empty, null otherwise; the same holds for
     * permissionsObserver and its list.
     */
    private ContentObserver modulesObserver;
    private ContentObserver permissionsObserver;

    private ConciergeManager() {
    }

    public static synchronized ConciergeManager getInstance() {
        if (instance == null) {
            instance = new ConciergeManager();
        }
        return instance;
    }

    /**
     * Asks the service for the license of the package; null when there is no answer.
     */
    private ConciergeContract.ConciergeLicenseQueryResult queryLicense(Context context, String packageName) {
        try {
            // Blocking cross-process call; the package name travels as the call's string argument.
            Bundle reply = context.getContentResolver().call(LICENSE_URI, METHOD_QUERY_LICENSE, packageName, null);
            if (reply != null) {
                // The reply's class loader is set to this app's classes, so parcelled values
                // inside it can be read back.
                reply.setClassLoader(ConciergeContract.ConciergeLicenseQueryResult.class.getClassLoader());
                return ConciergeContract.ConciergeLicenseQueryResult.fromBundle(reply);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "License query failed: " + e);
        }
        return null;
    }

    /**
     * The package's subscription state; NOT_PAID when the service does not answer.
     */
    public SubscriptionState getSubscriptionState(Context context, String packageName) {
        ConciergeContract.ConciergeLicenseQueryResult result = queryLicense(context, packageName);
        // A missing reply and a reply without a state both become NOT_PAID, so callers never get
        // null.
        if (result == null || result.licenseState == null) {
            return SubscriptionState.NOT_PAID;
        }
        return result.licenseState;
    }

    /**
     * Days left of the package's trial; 0 when the service does not answer.
     */
    public int getTrialDaysRemaining(Context context, String packageName) {
        ConciergeContract.ConciergeLicenseQueryResult result = queryLicense(context, packageName);
        return result == null ? 0 : result.trialDays;
    }

    /**
     * The service's screen that starts a subscription of the package.
     */
    public Intent getSubscriptionIntent(Context context, String packageName, boolean allowTrial) {
        // Only an action and extras are set; the system decides which activity handles it when it
        // is started.
        Intent intent = new Intent("com.garrobex.intent.action.START_SUBSCRIPTION");
        intent.putExtra("com.garrobex.extra.PACKAGE_NAME", packageName);
        intent.putExtra("com.garrobex.extra.ALLOW_TRIAL", allowTrial);
        return intent;
    }

    /**
     * The modules the service reports (columns name and version). includeTest is set only when the
     * service answered.
     */
    public DependencyGraph getDependencyGraph(Context context) {
        Cursor cursor = null;
        try {
            // A null projection asks for all columns; an absent provider gives a null cursor or an
            // exception, both ending with cursor null.
            cursor = context.getContentResolver().query(MODULES_URI, null, null, null, null);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Modules query failed: " + e);
        }
        // A cursor with no rows still counts as an answer: the flag is set but the graph has no
        // entries.
        DependencyGraph graph = new DependencyGraph(cursor != null);
        if (cursor != null) {
            try {
                int nameColumn = cursor.getColumnIndex("name");
                int versionColumn = cursor.getColumnIndex("version");
                // Without a name column no row is read; a missing version column gives null
                // versions.
                while (nameColumn >= 0 && cursor.moveToNext()) {
                    String name = cursor.getString(nameColumn);
                    String version = versionColumn >= 0 ? cursor.getString(versionColumn) : null;
                    // Entries are keyed by name, so a later row with the same name replaces the
                    // earlier one.
                    graph.entriesByName.put(name, new DependencyGraph.DependencyNode(name, version, null));
                }
            } finally {
                // Closed even when reading a row throws.
                cursor.close();
            }
        }
        return graph;
    }

    /**
     * The listener is told the package of each module the service reports changed.
     */
    public synchronized void addModuleListener(ModuleListener listener) {
        // A listener added twice stays once, so it is told once per change.
        if (moduleListeners.contains(listener)) {
            return;
        }
        moduleListeners.add(listener);
        // Only the first listener creates the observer; all later ones share it.
        if (modulesObserver == null) {
            modulesObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // Example: a change on …/modules/pkg gives "pkg"; a change on …/modules itself
                    // gives "modules".
                    String packageName = uri == null ? null : uri.getLastPathSegment();
                    // The copy is taken under the lock, and the loop runs outside it.
                    for (ModuleListener l : copyModuleListeners()) {
                        l.onModuleChanged(packageName);
                    }
                }
            };
            // Registered on the application context, so the observer outlives the caller's
            // context.
            registerObserver(MODULES_URI, modulesObserver);
        }
    }

    public synchronized void removeModuleListener(ModuleListener listener) {
        moduleListeners.remove(listener);
        // Unregistered only when the last listener leaves.
        if (moduleListeners.isEmpty() && modulesObserver != null) {
            unregisterObserver(modulesObserver);
            modulesObserver = null;
        }
    }

    /**
     * The listener gets the service's permission state now, and again whenever the service
     * reports a change. Without the service the result says the permissions are missing.
     */
    public void registerListener(Context context, final AllPermissionsListener listener) {
        // The observer keeps the application context, not the caller's context.
        final Context appContext = context.getApplicationContext();
        // Only the list and observer set-up are locked; the blocking query below runs outside the
        // lock.
        synchronized (this) {
            // A repeated registration does not add the listener again but still gets a fresh
            // result below.
            if (!permissionsListeners.contains(listener)) {
                permissionsListeners.add(listener);
            }
            if (permissionsObserver == null) {
                permissionsObserver = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Each change triggers a new query; the change notice itself carries no
                        // state.
                        AllPermissionsResult result = queryPermissions(appContext);
                        for (AllPermissionsListener l : copyPermissionsListeners()) {
                            l.onAllPermissionsResult(result);
                        }
                    }
                };
                registerObserver(PERMISSIONS_URI, permissionsObserver);
            }
        }
        // Queried on the caller's thread, then handed to the main thread.
        final AllPermissionsResult result = queryPermissions(appContext);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when delivered: a listener unregistered before this runs gets nothing.
                if (copyPermissionsListeners().contains(listener)) {
                    listener.onAllPermissionsResult(result);
                }
            }
        });
    }

    public synchronized void unregisterListener(Context context, AllPermissionsListener listener) {
        permissionsListeners.remove(listener);
        if (permissionsListeners.isEmpty() && permissionsObserver != null) {
            unregisterObserver(permissionsObserver);
            permissionsObserver = null;
        }
    }

    /**
     * No reply, a reply without the key, or a failure all give false.
     */
    private AllPermissionsResult queryPermissions(Context context) {
        try {
            Bundle reply = context.getContentResolver().call(PERMISSIONS_URI, METHOD_HAS_ALL_PERMISSIONS, null, null);
            if (reply != null) {
                return new AllPermissionsResult(reply.getBoolean(KEY_HAS_ALL_PERMISSIONS, false));
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Permissions query failed: " + e);
        }
        return new AllPermissionsResult(false);
    }

    private synchronized List<ModuleListener> copyModuleListeners() {
        return new ArrayList<>(moduleListeners);
    }

    private synchronized List<AllPermissionsListener> copyPermissionsListeners() {
        return new ArrayList<>(permissionsListeners);
    }

    /**
     * A failure is only logged; the observer field stays set as if registration had worked.
     */
    private static void registerObserver(Uri uri, ContentObserver observer) {
        try {
            LauncherApplication.getAppContext().getContentResolver().registerContentObserver(uri, true, observer);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Cannot observe " + uri + ": " + e);
        }
    }

    private static void unregisterObserver(ContentObserver observer) {
        LauncherApplication.getAppContext().getContentResolver().unregisterContentObserver(observer);
    }
}
