/*
 * Runs as one flow. A fresh start launches the system chooser for an image, and the result is
 * decoded into a tiled preview. The Set button then opens the destination dialog, whose callback
 * writes the image. Only the picked Uri survives recreation, and the bitmap is decoded again from
 * it. A failure to read the image ends the activity with a toast, while a failure to set the
 * wallpaper leaves it open.
 */
package com.garrobex.blackberrylauncher;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.android.photos.views.TiledImageRenderer;
import com.garrobex.common.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Started by the overview's Wallpaper button: asks for an image, shows it, and sets it as the
 * wallpaper of the home screen, the lock screen or both, as chosen in WallpaperDestinationDialog.
 */
public class WallpaperPickerActivity extends ThemedActivity implements WallpaperDestinationDialog.DestinationListener {

    /**
     * Matched in onActivityResult, so results for other requests are ignored.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Bundle key under which the shown image's Uri is saved.
     */
    private static final String STATE_IMAGE_URI = "image_uri";
    /**
     * Lets a recreated activity find the still-open dialog again.
     */
    private static final String DESTINATION_DIALOG_TAG = "wallpaper_destination";

    private PreviewView previewView;
    private View setButton;
    private Uri imageUri;

    /**
     * Draws the chosen image through a TiledImageRenderer, fitted to the view.
     */
    public static class PreviewView extends View {
        /**
         * Bound to this view; showImage gives it a model to draw.
         */
        final TiledImageRenderer renderer = new TiledImageRenderer(this);

        public PreviewView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            renderer.draw(canvas);
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_wallpaper_picker);

        previewView = (PreviewView) findViewById(R.id.wallpaper_preview);
        setButton = findViewById(R.id.wallpaper_set_button);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallpaperDestinationDialog dialog = new WallpaperDestinationDialog();
                dialog.setListener(WallpaperPickerActivity.this);
                dialog.show(getFragmentManager(), DESTINATION_DIALOG_TAG);
            }
        });

        // A dialog restored after recreation has lost its listener.
        WallpaperDestinationDialog dialog =
                (WallpaperDestinationDialog) getFragmentManager().findFragmentByTag(DESTINATION_DIALOG_TAG);
        if (dialog != null) {
            dialog.setListener(this);
        }

        // There are three cases. Saved state with a Uri shows that image again. Saved state
        // without one means the chooser was still open, and its result still arrives in
        // onActivityResult. A fresh start opens the chooser.
        if (state != null && state.getParcelable(STATE_IMAGE_URI) != null) {
            showImage((Uri) state.getParcelable(STATE_IMAGE_URI));
        } else if (state == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(Intent.createChooser(pick, getString(R.string.set_wallpaper_dialog_title)), REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        // A cancelled pick, or one without data, ends the picker.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            showImage(data.getData());
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // imageUri is still null if no image has been shown, which leads the restore into the
        // middle case of onCreate.
        outState.putParcelable(STATE_IMAGE_URI, imageUri);
    }

    /**
     * Decodes the image and hands it to the preview; an image that can't be read ends the picker.
     */
    private void showImage(Uri uri) {
        Bitmap bitmap = null;
        // try-with-resources closes the stream whether or not decoding succeeds.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            Logger.errorMessage("Cannot read wallpaper image " + uri + ": " + e);
        }
        if (bitmap == null) {
            Toast.makeText(this, R.string.set_wallpaper_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The Uri is kept only after a successful decode, so onDestinationSelected only writes an
        // image that was readable.
        imageUri = uri;
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        DrawableTileProvider tileProvider = new DrawableTileProvider(this,
                new BitmapDrawable(getResources(), bitmap), Math.max(size.x, size.y));
        previewView.renderer.setModel(tileProvider, tileProvider.getRotation());
        // Setting becomes possible only once an image is shown.
        setButton.setEnabled(true);
    }

    @Override
    public void onDestinationSelected(int destination) {
        // A selection made before any image was shown does nothing.
        if (imageUri == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(imageUri)) {
            // The stream is opened again, so the image's original bytes are written, not the
            // decoded bitmap. A null crop hint uses the whole image, and destination holds the
            // home, lock or both flags chosen in the dialog.
            WallpaperManager.getInstance(this).setStream(in, null, true, destination);
            // The picker finishes only on success; on failure the toast shows and the user can
            // choose again.
            finish();
        } catch (IOException | SecurityException e) {
            Logger.errorMessage("Cannot set wallpaper: " + e);
            Toast.makeText(this, R.string.set_wallpaper_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
