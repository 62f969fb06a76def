package com.garrobex.common.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.target.SendSMSTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's own permission flow, as SendSMSTarget (a PermissionRequestingActivity) runs it for a
 * contact while READ_CONTACTS is not granted.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestFlowTest {

    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS};

    private final Application app = RuntimeEnvironment.getApplication();

    /** Contact 7: Ann, 555-1234. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (ContactsContract.Data.DATA1.equals(projection[i])) row[i] = "555-1234";
                else if (ContactsContract.Contacts.DISPLAY_NAME.equals(projection[i])) row[i] = "Ann";
                else if (ContactsContract.Data.DATA2.equals(projection[i])) row[i] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // A messaging app that writes texts.
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Compose");
        ActivityInfo compose = new ActivityInfo();
        compose.packageName = messages.getPackageName();
        compose.name = messages.getClassName();
        compose.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(compose);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("sms");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, sendTo);
    }

    private SendSMSTarget start() {
        Intent sms = ShortcutType.SEND_TEXT_MESSAGE.createIntent()
                .setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7"));
        SendSMSTarget activity = Robolectric.buildActivity(SendSMSTarget.class, sms).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The system answers the request the activity made. */
    private void answer(SendSMSTarget activity, int grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CONTACTS, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, past the system's permission prompt. */
    private Intent nextStarted() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()));
        return started;
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantingGoesOnToTheSmsScreenForTheContactsNumber() {
        SendSMSTarget activity = start();
        assertNull(nextStarted());

        shadowOf(app).grantPermissions(CONTACTS);
        answer(activity, PackageManager.PERMISSION_GRANTED);

        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:555-1234", sms.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denyingFinishesWithoutSending() {
        SendSMSTarget activity = start();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS[0], true);

        answer(activity, PackageManager.PERMISSION_DENIED);
        // The explanation dialog: the user exits.
        press(AlertDialog.BUTTON_NEUTRAL);

        assertTrue(activity.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void afterDontAskAgainTheNextStartOffersTheAppSettings() {
        SendSMSTarget first = start();
        answer(first, PackageManager.PERMISSION_DENIED);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(first.isFinishing());

        // The system now refuses at once; the app offers its settings page.
        SendSMSTarget second = start();
        answer(second, PackageManager.PERMISSION_DENIED);
        press(AlertDialog.BUTTON_POSITIVE);

        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(second.isFinishing());
    }
}
