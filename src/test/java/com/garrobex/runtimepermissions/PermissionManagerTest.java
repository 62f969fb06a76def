/*
 * Exercises the runtime-permission flow under Robolectric. requestPermissions starts
 * PermissionRequestActivity, and each test builds that activity from the started intent and feeds
 * it system results by hand. The main looper is idled after each result or button click, so the
 * posted dialog work and listener calls run before the assertions. Recorder captures what the
 * listener receives. Some requests make a round trip through a Parcel, which rebuilds them as new
 * objects the way a pending intent delivers them. The last test shows that a saved grant state
 * decides whether a permission that needs verifying counts as granted.
 */
package com.garrobex.runtimepermissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/**
 * The permission engine's state rules: permanent denials, parcelled results, verified grants.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    /**
     * READ_CONTACTS is a runtime permission, so requesting it goes through the system permission
     * request and its result callback.
     */
    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keeps only the latest callback's request. onOptional stores the request but not its
     * permissions, and allGranted is never reset, so each test creates its own Recorder.
     */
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

        // Built from the intent that requestPermissions started, so the activity reads the same
        // extras a real launch carries. setup() takes it through resume, where it asks the system.
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The system was asked for exactly one permission, contacts.
        assertArrayEquals(new String[]{CONTACTS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Denied with "don't ask again": no rationale can be shown any more.
        activity.onRequestPermissionsResult(PermissionManager.PERMISSIONS_REQUEST, new String[]{CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Runs the work posted by the result handling, so the dialog fragment is committed before
        // it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionDialog dialog = (PermissionDialog) activity.getFragmentManager().findFragmentByTag("permission_dialog");
        assertEquals(PermissionDialog.Type.SkullAndCrossbones, dialog.getType());
        // The listener is still untouched because the user has not yet chosen in the dialog.
        assertNull(listener.request);

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the click's consequences run: the listener call, the settings launch and finishing
        // the activity.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new Permission[]{contacts}, listener.required);
        // Choosing the negative button opens the app's details screen in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    /** A request for contacts, already granted, that answers through a pending intent. */
    private PermissionRequest grantedRequestWithReply() {
        // Required, so a later refusal would be reported through onRequired.
        Permission contacts = new Permission.Builder(CONTACTS).setRequired(true).build();
        // Marked granted before building, so the request has nothing left to ask when it is
        // handled.
        contacts.setState(Permission.PermissionState.Granted);
        // Since Android 12 a pending intent must declare FLAG_MUTABLE or FLAG_IMMUTABLE. A mutable
        // one lets extras be filled in when it is sent.
        PendingIntent reply = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_MUTABLE);
        return new PermissionRequest.Builder(app, Collections.singletonList(contacts), new Recorder())
                .setPendingIntent(reply).build();
    }

    /** The intent as it arrives through a pending intent: parcelled. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        // The rebuilt intent's PermissionRequest is a new object created through its CREATOR, not
        // the instance that was put in.
        Intent arrived = Intent.CREATOR.createFromParcel(parcel);
        // Returns the parcel to the pool; the rebuilt intent no longer depends on it.
        parcel.recycle();
        return arrived;
    }

    @Test
    public void aParcelledGrantIsDeliveredAndBroadcastWithTheGivenContext() {
        // As the request comes back through the notification's pending intent.
        Intent result = parcelled(new Intent().putExtra("permissionRequest", grantedRequestWithReply()));

        Recorder listener = new Recorder();
        // The application is passed as the context, so the broadcast checked below lands on the
        // application's shadow.
        PermissionManager.handleIntent(app, result, listener);

        assertTrue(listener.allGranted);
        assertTrue(listener.request.isShowSettings());
        // get(0) takes the first broadcast sent, which must be the grant notice.
        assertEquals("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aNotificationsRequestWithNothingLeftToAskEndsAtOnceAndDeliversItsResult() {
        // The notification's intent as the activity receives it.
        Intent tapped = parcelled(new Intent(app, PermissionRequestActivity.class)
                .putExtra("permissionRequest", grantedRequestWithReply()));

        // setup() runs onCreate with a request whose only permission is already granted.
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, tapped).setup().get();

        assertTrue(activity.isFinishing());
        // Null means the system permission request was never made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The reply pending intent wraps an activity intent, so firing it shows up as an activity
        // started from the application, carrying the request in its extra.
        PermissionRequest delivered = shadowOf(app).getNextStartedActivity().getParcelableExtra("permissionRequest");
        assertTrue(delivered.getPermissions().get(0).isGranted());
    }

    @Test
    public void exitingFromARationaleEndsTheRequestWithoutAskingTheSystemAgain() {
        // A required permission with a description, as an app sends it parcelled.
        Parcel parcel = Parcel.obtain();
        // The values follow the exact order and types that Permission.CREATOR reads back, so any
        // change to Permission's parcel layout must be mirrored here.
        parcel.writeString(CONTACTS);
        parcel.writeByte((byte) 1);
        parcel.writeInt(0);
        parcel.writeString("Finds the people you write to");
        parcel.writeInt(0);
        parcel.writeByte((byte) 0);
        parcel.writeString(null);
        parcel.writeByte((byte) 0);
        // Rewinds so the CREATOR reads from the first value written.
        parcel.setDataPosition(0);
        Permission contacts = Permission.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        Recorder listener = new Recorder();
        PermissionManager.requestPermissions(new PermissionRequest.Builder(app, Collections.singletonList(contacts), listener)
                .setShowRationale(true).build());
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        // Denied once, with a rationale still possible: the rationale offers to exit.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS, true);
        // With a rationale allowed for contacts, the same denial now leads to the Rationale dialog
        // instead of SkullAndCrossbones.
        activity.onRequestPermissionsResult(PermissionManager.PERMISSIONS_REQUEST, new String[]{CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        PermissionDialog dialog = (PermissionDialog) activity.getFragmentManager().findFragmentByTag("permission_dialog");
        assertEquals(PermissionDialog.Type.Rationale, dialog.getType());
        // Remembered so the assertions below can prove that no second system request followed.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new Permission[]{contacts}, listener.required);
        // The same request object means exiting from the rationale did not ask the system again.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGrantThatNeedsVerifyingCountsOnlyOnceTheUserConfirmedIt() {
        // The system now reports contacts as granted for the application.
        shadowOf(app).grantPermissions(CONTACTS);
        Permission verified = new Permission.Builder(CONTACTS).setShownRationale(true).build();
        assertTrue(PermissionManager.isGranted(app, new Permission.Builder(CONTACTS).build()));
        // A permission built with setShownRationale(true) is not counted on the system grant
        // alone, while the plain one above is.
        assertFalse(PermissionManager.isGranted(app, verified));

        // Saving the grant state for contacts is what makes the verified permission count as
        // granted.
        PermissionManager.saveGrantState(app, CONTACTS, true, false);
        assertTrue(PermissionManager.isGranted(app, verified));
    }
}
