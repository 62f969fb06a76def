/*
 * Runs SendSMSTarget for contact data row 7 while READ_CONTACTS is not granted, and answers its
 * permission request by hand. setUp registers a contacts provider and an exported messaging
 * activity that handles SENDTO with the sms scheme, so a granted run has somewhere to go. Granting
 * opens that screen for the contact's number. A denial with rationale shows an explanation dialog
 * whose neutral button finishes the activity. A later denial offers the app's settings page
 * through the dialog's positive button.
 */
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.garrobex.shortcuts.ShortcutTargetsTest;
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

    /**
     * The only permission the activity is expected to ask for; answer checks this.
     */
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Serves the contact data the activity reads once the permission is granted.
        Robolectric.setupContentProvider(ShortcutTargetsTest.Contacts.class, ContactsContract.AUTHORITY);
        // A messaging app that writes texts.
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Compose");
        ActivityInfo compose = new ActivityInfo();
        compose.packageName = messages.getPackageName();
        compose.name = messages.getClassName();
        // Exported and given the SENDTO sms filter below, so an sms intent resolves to this
        // activity.
        compose.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(compose);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("sms");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, sendTo);
    }

    /**
     * Points the text-message shortcut intent at data row 7 and runs the activity through setup.
     * It then idles the main looper so posted work, including the permission request, has run.
     */
    private SendSMSTarget start() {
        Intent sms = ShortcutType.SEND_TEXT_MESSAGE.createIntent()
                .setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7"));
        SendSMSTarget activity = Robolectric.buildActivity(SendSMSTarget.class, sms).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The system answers the request the activity made. */
    private void answer(SendSMSTarget activity, int grant) {
        // Reuses the activity's own request code and permission array, so the result matches what
        // it asked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CONTACTS, asked.requestedPermissions);
        // One result for the one permission; idling afterwards lets a dialog or started activity
        // appear.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, past the system's permission prompt. */
    public static Intent nextStarted(Application app) {
        // Skips the system's permission-prompt intents and returns the first other started intent,
        // or null. Every intent it looks at is consumed.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()));
        return started;
    }

    /**
     * Clicks a button of the latest dialog and idles so its effects can be seen.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantingGoesOnToTheSmsScreenForTheContactsNumber() {
        SendSMSTarget activity = start();
        // Nothing is started while the request is pending.
        assertNull(nextStarted(app));

        // The grant is recorded before the result, so any later permission check by the activity
        // also passes.
        shadowOf(app).grantPermissions(CONTACTS);
        answer(activity, PackageManager.PERMISSION_GRANTED);

        Intent sms = nextStarted(app);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number the contacts provider serves for data row 7, as an sms URI.
        assertEquals("sms:555-1234", sms.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denyingFinishesWithoutSending() {
        SendSMSTarget activity = start();
        // With a rationale to show, the denial leads to the explanation dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS[0], true);

        answer(activity, PackageManager.PERMISSION_DENIED);
        // The explanation dialog: the user exits.
        press(AlertDialog.BUTTON_NEUTRAL);

        assertTrue(activity.isFinishing());
        assertNull(nextStarted(app));
    }

    @Test
    public void afterDontAskAgainTheNextStartOffersTheAppSettings() {
        SendSMSTarget first = start();
        // First run: denied with no rationale set, and the dialog's neutral button finishes the
        // activity.
        answer(first, PackageManager.PERMISSION_DENIED);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(first.isFinishing());

        // The system now refuses at once; the app offers its settings page.
        SendSMSTarget second = start();
        answer(second, PackageManager.PERMISSION_DENIED);
        // On the second denial the positive button leads to the settings page.
        press(AlertDialog.BUTTON_POSITIVE);

        Intent settings = nextStarted(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is this app's own details page.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(second.isFinishing());
    }
}
