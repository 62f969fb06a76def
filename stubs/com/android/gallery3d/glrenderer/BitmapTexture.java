package com.android.gallery3d.glrenderer;

import android.graphics.Bitmap;

/**
 * Stand-in for the platform sample class com.android.gallery3d.glrenderer.BitmapTexture (AOSP
 * Gallery/WallpaperPicker sources, served by no registry): a texture holding a bitmap. Only what
 * DrawableTileProvider and the wallpaper picker use.
 */
public class BitmapTexture extends BasicTexture {

    private final Bitmap bitmap;

    public BitmapTexture(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
