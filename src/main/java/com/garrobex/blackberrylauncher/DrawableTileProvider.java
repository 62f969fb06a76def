package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.a.a.c.b;

public class DrawableTileProvider implements com.a.b.a.a_2.d
{
    private Drawable drawable;
    private int maxSize;
    private int tileSize;
    private b bitmapTile;

    public DrawableTileProvider(Context context, Drawable drawable, int maxSize)
    {
        // The tile edge length comes from the library and never changes afterwards.
        this.tileSize = com.a.b.a.a_2.a(context);
        this.drawable = drawable;
        // maxSize is capped at 1024, and a value of exactly 0 disables the downsampled bitmap in
        // d().
        this.maxSize = Math.min(maxSize, 1024);
    }

    @Override
    public int a()
    {
        return tileSize;
    }

    @Override
    public Bitmap a(int level, int tileX, int tileY, Bitmap bitmap)
    {
        // create the bitmap
        int bitmapSize = a();
        if (bitmap == null)
        {
            bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        }

        // create the canvas for drawing onto the bitmap
        Canvas canvas = new Canvas(bitmap);

        Rect drawBounds = new Rect(0, 0, b(), c());
        // tileX and tileY are pixel offsets. Shifting the bounds by their negatives puts that
        // tile's top-left at the bitmap origin.
        drawBounds.offset(-tileX, -tileY);
        drawable.setBounds(drawBounds);
        drawable.draw(canvas);

        // Detaches the bitmap from the canvas before it is returned.
        canvas.setBitmap(null);
        return bitmap;
    }

    @Override
    public int b()
    {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int c()
    {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int e()
    {
        return 0;
    }

    @Override
    public com.a.a.c.a_2 d()
    {
        // A maxSize of exactly zero yields null; the result is built once and cached.
        if (maxSize == 0)
        {
            return null;
        }

        if (bitmapTile == null)
        {
            // downsample image
            float width = b();
            float height = c();

            // Halving keeps the aspect ratio. For example, 3000×2000 becomes 1500×1000, then
            // 750×500.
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
            drawable.setBounds(bounds);
            drawable.draw(bitmapCanvas);
            bitmapCanvas.setBitmap(null);

            bitmapTile = new b(bitmap);
        }

        return bitmapTile;
    }
}
