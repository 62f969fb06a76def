/*
 * Drives the wallpaper picker under Robolectric. A red 40×30 PNG is written to a temporary folder,
 * and the picker's image request is answered with that file's Uri. The Set button then opens the
 * destination dialog, and tapping its first row must put the bitmap on the home wallpaper only and
 * finish the picker.
 */
package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The overview's Wallpaper button opens the picker: it asks for an image, and the image chosen is
 * set on the destination picked in WallpaperDestinationDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPickerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Resets shared singletons before the test so state left by earlier tests in the same
        // process cannot change the picker's behaviour.
        SettingsTestSupport.resetSingletons();
    }

    @Test
    public void chosenImageBecomesTheHomeWallpaper() throws Exception {
        // The rule deletes this file after the test.
        File image = folder.newFile("sunset.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A solid colour means any probed pixel, such as (5, 5) inside the 40×30 image, must read
        // red.
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            // PNG is lossless, so the red survives the round trip through the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // setup() runs create, start and resume, and the picker starts its image request during
        // them.
        WallpaperPickerActivity picker = Robolectric.buildActivity(WallpaperPickerActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(picker);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The started intent carries the actual GET_CONTENT request in EXTRA_INTENT, so the action
        // is checked on that inner intent.
        Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns the file's Uri as the chosen image; the picker reads the image from that Uri.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        picker.findViewById(R.id.wallpaper_set_button).performClick();
        // The dialog is added by a fragment transaction, and running pending transactions makes it
        // findable by its tag at once.
        picker.getFragmentManager().executePendingTransactions();
        WallpaperDestinationDialog dialog =
                (WallpaperDestinationDialog) picker.getFragmentManager().findFragmentByTag("wallpaper_destination");
        ListView options = (ListView) dialog.getDialog().findViewById(R.id.set_wallpaper_destination_options);
        // The first option is the home screen.
        options.getAdapter().getView(0, null, options).performClick();

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
        Bitmap home = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(home);
        // A width of 40 and a red pixel show that the stored wallpaper is the chosen image.
        assertEquals(40, home.getWidth());
        assertEquals(Color.RED, home.getPixel(5, 5));
        // Only the home destination was picked, so nothing must be set for the lock screen.
        assertNull(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK));
        assertTrue(picker.isFinishing());
    }
}
