/*
 * Starts ConciergePermissionRequestActivity with READ_CONTACTS and READ_CALENDAR, the
 * upgrade-rationale flag and a callback activity, with ConciergeServiceStandIn registered as the
 * service's provider. The wall starts a PermissionRequestActivity, which the test builds from the
 * started intent. It shows a rationale dialog and then the system prompt, which is answered for
 * both permissions at once. Granting starts the callback, and denying finishes without it. A
 * denial for good brings the SkullAndCrossbones dialog offering app settings. Without the
 * service's own permissions, the wall finishes at once.
 */
package com.garrobex.concierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.garrobex.common.permissions.PermissionRequestFlowTest;
import com.garrobex.runtimepermissions.Permission;
import com.garrobex.runtimepermissions.PermissionDialog;
import com.garrobex.runtimepermissions.PermissionRequestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * The permission wall as an app starts it: two runtime permissions of the app and the activity to
 * go on to, asked through the concierge service's stand-in and the runtimepermissions flow.
 */
@RunWith(RobolectricTestRunner.class)
public class ConciergePermissionWallTest {

    private static final String[] APP_PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR};

    /**
     * The activity the wall goes on to after a grant; only its component is compared.
     */
    private static final Intent CALLBACK = new Intent().setClassName("com.example.mail", "com.example.mail.Inbox");

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerTheService() {
        // The wall reaches the service through this content provider authority.
        Robolectric.setupContentProvider(ConciergeServiceStandIn.class, "com.garrobex.concierge.service");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one Permission per app permission, marking all of them required or none.
     */
    private ConciergePermissionRequestActivity start(boolean required) {
        ArrayList<Permission> permissions = new ArrayList<>();
        for (String name : APP_PERMISSIONS) {
            permissions.add(new Permission.Builder(name).setRequired(required).build());
        }
        Intent intent = new Intent(app, ConciergePermissionRequestActivity.class)
                .putParcelableArrayListExtra("EXTRA_PERMISSION_LIST", permissions)
                .putExtra("EXTRA_SHOW_UPGRADE_RATIONALE", true)
                .putExtra("EXTRA_CALLBACK_ACTIVITY", CALLBACK);
        ConciergePermissionRequestActivity wall =
                Robolectric.buildActivity(ConciergePermissionRequestActivity.class, intent).setup().get();
        idle();
        return wall;
    }

    /**
     * The runtimepermissions flow shows its dialog as a fragment tagged permission_dialog.
     */
    private static PermissionDialog dialog(PermissionRequestActivity request) {
        return (PermissionDialog) request.getFragmentManager().findFragmentByTag("permission_dialog");
    }

    /**
     * Presses a button of the fragment's AlertDialog, then idles so its effect can be seen.
     */
    private static void press(PermissionDialog dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    /** The request the wall opened shows the rationale; once it is read, the system asks for both. */
    private PermissionRequestActivity rationaleThenSystemPrompt() {
        // Built from the intent the wall started, past any system permission prompts.
        PermissionRequestActivity request =
                Robolectric.buildActivity(PermissionRequestActivity.class, PermissionRequestFlowTest.nextStarted(app)).setup().get();
        idle();
        assertEquals(PermissionDialog.Type.Rationale, dialog(request).getType());
        // The negative button dismisses the rationale, after which the system prompt is requested.
        press(dialog(request), DialogInterface.BUTTON_NEGATIVE);
        return request;
    }

    /** The system answers the request the activity made, the same for both permissions. */
    private static void answer(PermissionRequestActivity request, int grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        // Both permissions are asked for in one request.
        assertEquals(APP_PERMISSIONS.length, asked.requestedPermissions.length);
        // One result per permission, both the same.
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant, grant});
        idle();
    }

    @Test
    public void grantingBothStartsTheCallbackActivity() {
        // The service's own permissions come first; without them the wall finishes at once, as the
        // last test shows.
        shadowOf(app).grantPermissions(ConciergeServiceStandIn.PERMISSIONS);
        ConciergePermissionRequestActivity wall = start(true);
        PermissionRequestActivity request = rationaleThenSystemPrompt();

        // Recorded before the result so any later permission check also passes.
        shadowOf(app).grantPermissions(APP_PERMISSIONS);
        answer(request, PackageManager.PERMISSION_GRANTED);

        assertEquals(CALLBACK.getComponent(), PermissionRequestFlowTest.nextStarted(app).getComponent());
        assertTrue(wall.isFinishing());
    }

    @Test
    public void denyingFinishesWithoutTheCallbackActivity() {
        shadowOf(app).grantPermissions(ConciergeServiceStandIn.PERMISSIONS);
        // The app can do without them (not required).
        ConciergePermissionRequestActivity wall = start(false);
        PermissionRequestActivity request = rationaleThenSystemPrompt();

        // A rationale is shown for both, so the denial is not a denial for good.
        for (String name : APP_PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
        }
        answer(request, PackageManager.PERMISSION_DENIED);

        assertTrue(wall.isFinishing());
        assertNull(PermissionRequestFlowTest.nextStarted(app));
    }

    @Test
    public void afterADenialForGoodTheSkullAndCrossbonesDialogOffersTheAppSettings() {
        shadowOf(app).grantPermissions(ConciergeServiceStandIn.PERMISSIONS);
        ConciergePermissionRequestActivity wall = start(true);
        PermissionRequestActivity request = rationaleThenSystemPrompt();

        // Denied with "don't ask again": the system gives no more rationale (the host's default).
        answer(request, PackageManager.PERMISSION_DENIED);
        // With no rationale after the denial, the flow shows the SkullAndCrossbones dialog.
        assertEquals(PermissionDialog.Type.SkullAndCrossbones, dialog(request).getType());
        // Its negative button opens the app's details settings.
        press(dialog(request), DialogInterface.BUTTON_NEGATIVE);

        Intent settings = PermissionRequestFlowTest.nextStarted(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The wall finishes as well as the request activity.
        assertTrue(wall.isFinishing());
    }

    @Test
    public void withoutTheServicesPermissionsItFinishesAtOnce() {
        // The service's permissions are not granted here.
        ConciergePermissionRequestActivity wall = start(true);

        assertTrue(wall.isFinishing());
        // No callback and no request activity was started.
        assertNull(PermissionRequestFlowTest.nextStarted(app));
    }
}
