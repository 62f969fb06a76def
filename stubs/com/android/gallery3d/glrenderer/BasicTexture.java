package com.android.gallery3d.glrenderer;

/**
 * Stand-in for the platform sample class com.android.gallery3d.glrenderer.BasicTexture (from the
 * AOSP Gallery/WallpaperPicker sources, served by no registry): a texture of a known size. Only
 * what DrawableTileProvider and the wallpaper picker use.
 */
public abstract class BasicTexture {

    protected int width;
    protected int height;

    protected BasicTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
