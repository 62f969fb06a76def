package com.android.photos.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.android.gallery3d.glrenderer.BasicTexture;
import com.android.gallery3d.glrenderer.BitmapTexture;

/**
 * Stand-in for the platform sample class com.android.photos.views.TiledImageRenderer (AOSP
 * Gallery/WallpaperPicker sources, served by no registry). The original uploads tiles to GL
 * textures; this one draws an image of a TileSource onto a Canvas, fitted to the parent view, from
 * the source's preview when there is one, else tile by tile. Only what DrawableTileProvider and
 * the wallpaper picker use.
 */
public class TiledImageRenderer {

    /**
     * Supplies an image in square tiles.
     */
    public interface TileSource {
        int getTileSize();

        int getImageWidth();

        int getImageHeight();

        int getRotation();

        /** A small version of the whole image, or null. */
        BasicTexture getPreview();

        /** The tile whose top-left is at (x, y) of the image, drawn into bitmap when given. */
        Bitmap getTile(int level, int x, int y, Bitmap bitmap);
    }

    private final View parent;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private TileSource model;

    public TiledImageRenderer(View parent) {
        this.parent = parent;
    }

    /** The tile edge: 512 pixels on large screens, 256 otherwise (as the original). */
    public static int suggestedTileSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.heightPixels, metrics.widthPixels) > 2048 ? 512 : 256;
    }

    public void setModel(TileSource model, int rotation) {
        this.model = model;
        parent.invalidate();
    }

    /** Draws the image centred in the parent view, scaled to fit. */
    public void draw(Canvas canvas) {
        if (model == null || model.getImageWidth() <= 0 || model.getImageHeight() <= 0) {
            return;
        }
        int imageWidth = model.getImageWidth();
        int imageHeight = model.getImageHeight();
        float scale = Math.min((float) parent.getWidth() / imageWidth, (float) parent.getHeight() / imageHeight);
        float left = (parent.getWidth() - imageWidth * scale) / 2f;
        float top = (parent.getHeight() - imageHeight * scale) / 2f;

        BasicTexture preview = model.getPreview();
        if (preview instanceof BitmapTexture) {
            canvas.drawBitmap(((BitmapTexture) preview).getBitmap(), null,
                    new RectF(left, top, left + imageWidth * scale, top + imageHeight * scale), paint);
            return;
        }

        int tileSize = model.getTileSize();
        Bitmap tile = null;
        for (int y = 0; y < imageHeight; y += tileSize) {
            for (int x = 0; x < imageWidth; x += tileSize) {
                tile = model.getTile(0, x, y, tile);
                RectF dst = new RectF(left + x * scale, top + y * scale,
                        left + (x + tileSize) * scale, top + (y + tileSize) * scale);
                canvas.drawBitmap(tile, new Rect(0, 0, tileSize, tileSize), dst, paint);
            }
        }
    }
}
