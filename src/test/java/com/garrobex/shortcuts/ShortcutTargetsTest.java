/*
 * Starts each shortcut target activity with the intent its ShortcutType creates, and checks the
 * one system effect it has. The effect is read back from Robolectric's shadow services: media
 * mute, ringer mode, torch mode, or the started call intent. run builds and sets up the activity
 * in one step, so each call is one shortcut press. The flashlight test reports torch state to the
 * registered callbacks by hand through reportTorch. The speed dial test registers the Contacts
 * provider and a dialer activity so the call can resolve. JUnit makes a new instance per test, so
 * the context and audio fields are fresh each time.
 */
package com.garrobex.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;

import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.target.FlashlightTarget;
import com.garrobex.shortcuts.target.MediaVolumeTarget;
import com.garrobex.shortcuts.target.RingVolumeTarget;
import com.garrobex.shortcuts.target.SpeedDialTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Each target does its one action when its shortcut starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTargetsTest {
    /**
     * The targets act on the same system services that the tests read through this context.
     */
    private final Context context = LauncherApplication.getAppContext();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    /** Starts the target with its shortcut's intent, as a key press or an icon does. */
    private void run(Class<? extends android.app.Activity> target, ShortcutType type) {
        // setup() carries the activity through create, start and resume, so the target has done
        // its action by the time this returns.
        Robolectric.buildActivity(target, type.createIntent()).setup();
    }

    @Test
    public void mediaVolumeMutesThenUnmutesTheMusicStream() {
        // A non-zero volume makes muting observable; the two runs then toggle mute on and off.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        run(MediaVolumeTarget.class, ShortcutType.MEDIA_VOLUME);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        run(MediaVolumeTarget.class, ShortcutType.MEDIA_VOLUME);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void ringVolumeStepsNormalVibrateSilentNormal() {
        // Notification policy access is granted first, since Android restricts switching the
        // ringer into silent without it.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        // Starting from normal, the three presses must cycle to vibrate, then silent, then back to
        // normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        run(RingVolumeTarget.class, ShortcutType.RING_VOLUME);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        run(RingVolumeTarget.class, ShortcutType.RING_VOLUME);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        run(RingVolumeTarget.class, ShortcutType.RING_VOLUME);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void flashlightTurnsTheTorchOnThenOff() throws Exception {
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // A back-facing camera with a flash, so the target has a camera with a torch to switch.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = org.robolectric.shadow.api.Shadow.extract(back);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Registered as id "0", the id that the torch reports and assertions use.
        shadowOf(cameras).addCamera("0", back);

        run(FlashlightTarget.class, ShortcutType.FLASHLIGHT);
        // Tells the registered callbacks the torch is off; the torch must be on after that report,
        // which the next line checks.
        reportTorch("0", false);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        run(FlashlightTarget.class, ShortcutType.FLASHLIGHT);
        // The second press is told the torch is on, and the torch must then be off.
        reportTorch("0", true);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    /** The camera service tells a newly registered torch callback the torch's state; the host does not. */
    private static void reportTorch(String cameraId, boolean on) throws Exception {
        // torchCallbacks is a static field of Robolectric's ShadowCameraManager holding the
        // registered callbacks; it is read by reflection.
        java.lang.reflect.Field field = org.robolectric.shadows.ShadowCameraManager.class.getDeclaredField("torchCallbacks");
        field.setAccessible(true);
        // Copied into a list first, so a callback that registers or unregisters while being
        // notified does not change the set being iterated.
        for (Object callback : new java.util.ArrayList<>((java.util.Set<?>) field.get(null))) {
            ((CameraManager.TorchCallback) callback).onTorchModeChanged(cameraId, on);
        }
    }

    /** The contacts provider's phone row 7: Ann, 555-1234. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the caller's projection, and URI and selection are ignored: the
            // single row has id 7, name Ann, mobile number 555-1234 and lookup key ann, and every
            // other column is null.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case ContactsContract.Contacts._ID: row[i] = 7; break;
                    case ContactsContract.Contacts.DISPLAY_NAME: row[i] = "Ann"; break;
                    case ContactsContract.Data.DATA1: row[i] = "555-1234"; break;
                    case ContactsContract.Data.DATA2: row[i] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE; break;
                    case ContactsContract.Data.LOOKUP_KEY: row[i] = "ann"; break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        /**
         * Only query is used; the write methods store nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void speedDialCallsTheContactsNumber() throws Exception {
        // Registered under the contacts authority, so a query on ContactsContract.Data returns the
        // one row above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Application app = (Application) context;
        // Both permissions are granted so the target may read the number and place the call.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        // A dialer that places calls.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Call");
        // An exported activity with a filter for ACTION_CALL on tel: URIs, so a call intent
        // resolves to an installed app.
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = dialer.getPackageName();
        activity.name = dialer.getClassName();
        activity.exported = true;
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(dialer, call);

        // The shortcut's data is the Data content URI with row id 7 appended, the row the provider
        // returns.
        Intent shortcut = ShortcutType.SPEED_DIAL.createIntent()
                .setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7"));
        Robolectric.buildActivity(SpeedDialTarget.class, shortcut).setup();

        Intent started = shadowOf(app).getNextStartedActivity();
        // The call may be started directly or wrapped under the extra "intent"; either way the
        // unwrapped intent must be ACTION_CALL to tel:555-1234.
        Intent placed = Intent.ACTION_CALL.equals(started.getAction()) ? started
                : (Intent) started.getParcelableExtra("intent");
        assertEquals(Intent.ACTION_CALL, placed.getAction());
        assertEquals("tel:555-1234", placed.getDataString());
    }
}
