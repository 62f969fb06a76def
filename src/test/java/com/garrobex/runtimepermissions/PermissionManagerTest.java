package com.garrobex.runtimepermissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The permission engine's state rules: permanent denials, parcelled results, verified grants.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;

    private final Application app = RuntimeEnvironment.getApplication();

    static class Recorder implements PermissionListener {
        PermissionRequest request;
        Permission[] required;
        boolean allGranted;

        @Override public void onAllGranted(PermissionRequest request) { this.request = request; allGranted = true; }
        @Override public void onRequired(PermissionRequest request, Permission[] permissions) { this.request = request; required = permissions; }
        @Override public void onOptional(PermissionRequest request, Permission[] permissions) { this.request = request; }
    }

    @Test
    public void aRequiredPermissionDeniedForGoodOffersExitOrSettings() {
        Recorder listener = new Recorder();
        Permission contacts = new Permission.Builder(CONTACTS).setRequired(true).build();
        PermissionManager.requestPermissions(new PermissionRequest.Builder(app, Collections.singletonList(contacts), listener)
                .setShowRationale(true).build());

        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertArrayEquals(new String[]{CONTACTS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Denied with "don't ask again": no rationale can be shown any more.
        activity.onRequestPermissionsResult(PermissionManager.PERMISSIONS_REQUEST, new String[]{CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        PermissionDialog dialog = (PermissionDialog) activity.getFragmentManager().findFragmentByTag("permission_dialog");
        assertEquals(PermissionDialog.Type.SkullAndCrossbones, dialog.getType());
        assertNull(listener.request);

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new Permission[]{contacts}, listener.required);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aParcelledGrantIsDeliveredAndBroadcastWithTheGivenContext() {
        Permission contacts = new Permission.Builder(CONTACTS).setRequired(true).build();
        contacts.setState(Permission.PermissionState.Granted);
        PendingIntent reply = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        PermissionRequest sent = new PermissionRequest.Builder(app, Collections.singletonList(contacts), new Recorder())
                .setPendingIntent(reply).build();

        // As the request comes back through the notification's pending intent: parcelled.
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("permissionRequest", sent).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent result = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        Recorder listener = new Recorder();
        PermissionManager.handleIntent(app, result, listener);

        assertTrue(listener.allGranted);
        assertTrue(listener.request.isShowSettings());
        assertEquals("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aGrantThatNeedsVerifyingCountsOnlyOnceTheUserConfirmedIt() {
        shadowOf(app).grantPermissions(CONTACTS);
        Permission verified = new Permission.Builder(CONTACTS).setShownRationale(true).build();
        assertTrue(PermissionManager.isGranted(app, new Permission.Builder(CONTACTS).build()));
        assertFalse(PermissionManager.isGranted(app, verified));

        PermissionManager.saveGrantState(app, CONTACTS, true, false);
        assertTrue(PermissionManager.isGranted(app, verified));
    }
}
