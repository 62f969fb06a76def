package com.garrobex.blackberrylauncher;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.concierge.ConciergeContract;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergeServiceStandIn;
import com.garrobex.concierge.SubscriptionState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Shared by the settings-area tests: drops the app's singletons, which outlive a test's
 * Application, and stands in for the concierge service.
 */
final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    /** Forgets the singletons that hold a previous test's preferences or subscription state. */
    static void resetSingletons() {
        setStatic(LauncherPreferences.class, "instance", null);
        setStatic(LauncherPreferences.class, "changeListener", null);
        setStatic(SubscriptionManager.class, "instance", null);
        setStatic(ConciergeManager.class, "instance", null);
        setStatic(IconManager.class, "instance", null);
        // The first-run tutorial counts as seen, so a started home screen shows the desktop.
        LauncherPreferences.getInstance(RuntimeEnvironment.getApplication()).setHelpOverlayShown(true);
        // The subscription check's AsyncTask then runs its background part at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main thread over the next second (bounded, as the home screen animates). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The concierge service as a test double, answering the launcher's license query with the state
     * given to install() and listing the launcher's module. Registered only by tests.
     */
    public static class FakeConciergeService extends ConciergeServiceStandIn {
        static SubscriptionState state = SubscriptionState.PAID;

        static void install(SubscriptionState answer) {
            state = answer;
            Robolectric.setupContentProvider(FakeConciergeService.class, "com.garrobex.concierge.service");
        }

        @Override
        public String getType(Uri uri) {
            return "vnd.android.cursor.dir/vnd.garrobex.concierge.module";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"name", "version"});
            cursor.addRow(new Object[] {"com.garrobex.blackberrylauncher", "1"});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            ConciergeContract.ConciergeLicenseQueryResult result = new ConciergeContract.ConciergeLicenseQueryResult();
            result.packageName = arg;
            result.licenseState = state;
            result.trialDays = 7;
            return result.toBundle();
        }
    }
}
