/*
 * Serves a Drawable to TiledImageRenderer as a tile source by painting the needed region of the
 * drawable into tile-sized bitmaps on demand. Image dimensions are the drawable's intrinsic size,
 * tile size comes from the renderer's suggestion for the context, and rotation is always 0.
 * getPreview draws one downsampled copy into a BitmapTexture on first use and caches it.
 */
package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.android.gallery3d.glrenderer.BasicTexture;
import com.android.gallery3d.glrenderer.BitmapTexture;
import com.android.photos.views.TiledImageRenderer;

public class DrawableTileProvider implements TiledImageRenderer.TileSource
{
    private Drawable drawable;
    private int maxSize;
    private int tileSize;
    private BitmapTexture bitmapTile;

    public DrawableTileProvider(Context context, Drawable drawable, int maxSize)
    {
        this.tileSize = TiledImageRenderer.suggestedTileSize(context);
        this.drawable = drawable;
        // maxSize is capped at 1024, and a value of exactly 0 disables the downsampled bitmap in
        // getPreview().
        this.maxSize = Math.min(maxSize, 1024);
    }

    @Override
    public int getTileSize()
    {
        return tileSize;
    }

    /**
     * Draws the tile whose top-left is at pixel (tileX, tileY) of the full image, reusing the
     * caller's bitmap when one is given; level is not used, so every tile is drawn at full scale.
     */
    @Override
    public Bitmap getTile(int level, int tileX, int tileY, Bitmap bitmap)
    {
        // create the bitmap
        int bitmapSize = getTileSize();
        if (bitmap == null)
        {
            bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        }

        // create the canvas for drawing onto the bitmap
        Canvas canvas = new Canvas(bitmap);

        Rect drawBounds = new Rect(0, 0, getImageWidth(), getImageHeight());
        // Shifting the bounds by the tile origin puts that image pixel at the bitmap's (0, 0); for
        // example, tileX 512 draws image columns from 512 onward.
        drawBounds.offset(-tileX, -tileY);
        drawable.setBounds(drawBounds);
        drawable.draw(canvas);

        // Detaches the bitmap from the canvas before returning it.
        canvas.setBitmap(null);
        return bitmap;
    }

    @Override
    public int getImageWidth()
    {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getImageHeight()
    {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int getRotation()
    {
        return 0;
    }

    @Override
    public BasicTexture getPreview()
    {
        if (maxSize == 0)
        {
            return null;
        }

        // Built once; later calls return the same texture.
        if (bitmapTile == null)
        {
            // downsample image
            float width = getImageWidth();
            float height = getImageHeight();

            // Halves both sides until neither exceeds 1024, keeping the aspect ratio: 3000x2000
            // becomes 1500x1000, then 750x500.
            while (width > 1024.0f || height > 1024.0f)
            {
                width /= 2.0f;
                height /= 2.0f;
            }

            // create a bitmap with the downsample dimensions
            int w = (int) width;
            int h = (int) height;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);

            // draw the image on to the canvas
            Rect bounds = new Rect(0, 0, w, h);
            // Bounds are set again before each draw because getTile and getPreview share the
            // drawable's bounds.
            drawable.setBounds(bounds);
            drawable.draw(bitmapCanvas);
            bitmapCanvas.setBitmap(null);

            bitmapTile = new BitmapTexture(bitmap);
        }

        return bitmapTile;
    }
}
