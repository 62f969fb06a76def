package com.garrobex.shortcuts.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;

/**
 * Renders icons into 126x126 bitmaps, shrinking non-adaptive icons whose edges are opaque.
 */
public class IconNormalizer {
    private static int cacheSlot1 = 0xFFFFFFFF;
    private static int cacheSlot2 = 0xFFFFFFFF;
    private static int cacheSlot3 = 0xFFFFFFFF;
    private static int cacheSlot4 = 0xFFFFFFFF;
    private static int cacheSlot5 = 0xFFFFFFFF;
    private static int cacheSlot6 = 0xFFFFFFFF;
    private static int reserved = 0x00000000;
    // Alpha values above this count as opaque
    private static int alphaThreshold = 128;
    // Inset (relative to a 96 pixel icon) at which the edge pixels are checked
    private static int insetFactor = 2;

    /**
     * Shared by every method here. All drawing on it happens inside synchronized (scratchCanvas),
     * which also guards savedBounds.
     */
    private static final Canvas scratchCanvas = new Canvas();
    private static final Rect savedBounds = new Rect();
    private static final Paint unusedPaintC = new Paint();
    private static final Paint unusedPaintD = new Paint();
    private static final Paint unusedPaintE = new Paint();
    private static final Paint unusedPaintF = new Paint();

    private static int[] debugColors = {Color.RED, Color.GREEN, Color.BLUE};

    static {
        // Every draw on this canvas has dithering cleared and bitmap filtering set, so scaled
        // icons are smoothed.
        scratchCanvas.setDrawFilter(
                new PaintFlagsDrawFilter(
                        Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Draws the overlay bitmap as a 48x48 badge into the bottom-right corner of the icon.
     *
     * @param parcelableIcon the icon to draw onto; it is modified and returned
     * @param overlayBitmap  the badge to draw
     * @param context        unused
     * @return the badged icon
     */
    public static Bitmap overlayBadge(Bitmap parcelableIcon, Bitmap overlayBitmap, Context context) {
        synchronized (scratchCanvas) {
            // Draws into parcelableIcon itself, so it must be a mutable bitmap. Canvas.setBitmap
            // rejects immutable ones.
            scratchCanvas.setBitmap(parcelableIcon);
            int overlayIconWidth = 48;
            int overlayIconHeight = 48;
            int width = parcelableIcon.getWidth();
            int height = parcelableIcon.getHeight();
            // For a 126x126 icon the badge covers 78..126 on both axes. The whole overlay is
            // scaled into that 48x48 square.
            final int destStartX = width - overlayIconWidth;
            final int destStartY = height - overlayIconHeight;
            final int destEndX = width;
            final int destEndY = height;
            Rect src = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
            Rect dest = new Rect(destStartX, destStartY, destEndX, destEndY);
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            scratchCanvas.drawBitmap(overlayBitmap, src, dest, paint);
            // Detaching the bitmap keeps the shared canvas from holding on to the caller's icon.
            scratchCanvas.setBitmap(null);
        }
        return parcelableIcon;
    }

    public static Bitmap normalizeIcon(Drawable icon, Context context) {
        synchronized (scratchCanvas) {

            if (icon == null) {
                return null;
            }

            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                // Sets a 126x126 intrinsic size, so the size read below fills the square.
                painter.setIntrinsicWidth(126);
                painter.setIntrinsicHeight(126);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    // A bitmap without density gets the display density, so the intrinsic size
                    // read below is scaled for the screen.
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            int destWidth = 126;
            int destHeight = 126;
            float aspectRatio = (float) 1;

            // Keeps the aspect ratio inside 126. A 200x100 source gives aspect 2 and 126x63, and a
            // 100x200 source gives 63x126. A source without a positive intrinsic size fills the
            // whole square.
            if (sourceWidth > 0 && sourceHeight > 0) {
                aspectRatio = ((float) sourceWidth) / sourceHeight;
                if (sourceWidth > sourceHeight) {
                    destHeight = (int) (destWidth / aspectRatio);
                } else if (sourceHeight > sourceWidth) {
                    destWidth = (int) (destHeight * aspectRatio);
                }
            }

            // The result is always 126x126 ARGB, whatever the source size.
            Bitmap bitmap = Bitmap.createBitmap(126, 126, Bitmap.Config.ARGB_8888);
            Canvas canvas = scratchCanvas;
            canvas.setBitmap(bitmap);

            // Center the scaled icon inside the square bitmap
            int left = (126 - destWidth) / 2;
            // For 126x63 the icon sits at left 0, top 31.
            int top = (126 - destHeight) / 2;
            // The drawable's bounds are changed for drawing and restored at the end, since callers
            // may keep using the same drawable.
            savedBounds.set(icon.getBounds());
            icon.setBounds(left, top, left + destWidth, top + destHeight);
            icon.draw(canvas);

            // Adaptive and vector icons are drawn as they are. Other icons are shrunk step by
            // step while both horizontal edges are opaque, but not below 80% of their width.
            if (!(icon instanceof VectorDrawable)
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !(icon instanceof AdaptiveIconDrawable))
                    && sourceWidth > 0 && sourceHeight > 0) {
                // With insetFactor 2 this is 2 * 126 / 96 = 2 in integer math. So the pixels
                // tested are x = 1 and x = 124 on the middle row, y = 63.
                int border = insetFactor * 126 / 96;
                float initialWidth = destWidth;
                float initialHeight = destHeight;
                float factor = 1;
                int leftPixel;
                int rightPixel;
                do {
                    leftPixel = bitmap.getPixel(border - 1, 63);
                    rightPixel = bitmap.getPixel(126 - border, 63);
                    if (Color.alpha(leftPixel) > alphaThreshold && Color.alpha(rightPixel) > alphaThreshold) {
                        if (sourceWidth >= sourceHeight) {
                            // Pass n shrinks the initial size by 2n on the height and 2n times the
                            // aspect ratio on the width. A 126 square becomes 124x124 on the first
                            // pass, and 126x63 becomes 122x61.
                            float offsetAmount = 2f * factor;
                            destHeight = (int) (initialHeight - offsetAmount);
                            destWidth = (int) (initialWidth - offsetAmount * aspectRatio);
                        } else if (sourceHeight > sourceWidth) {
                            float offsetAmount = 2f * factor;
                            destHeight = (int) (initialHeight - offsetAmount * aspectRatio);
                            destWidth = (int) (initialWidth - offsetAmount);
                        }
                        // Redraw into our target-sized bitmap and continue
                        left = (126 - destWidth) / 2;
                        top = (126 - destHeight) / 2;
                        // The previous, larger drawing is cleared so its opaque edges are not
                        // sampled again.
                        bitmap.eraseColor(0);
                        icon.setBounds(left, top, left + destWidth, top + destHeight);
                        icon.draw(canvas);
                    }
                    // The loop ends on the first pass that sees a transparent edge pixel, so
                    // factor only matters while both edges stay opaque.
                    factor += 1;
                } while (Color.alpha(leftPixel) > alphaThreshold && Color.alpha(rightPixel) > alphaThreshold
                        && destWidth / initialWidth >= 0.8);
            }
            icon.setBounds(savedBounds);
            // Detaching the bitmap keeps the shared canvas from holding on to the returned bitmap.
            canvas.setBitmap(null);
            return bitmap;
        }
    }

    /**
     * Normalizes the given bitmap and wraps the result in a BitmapDrawable.
     *
     * @param parcelableIcon the bitmap to normalize
     * @param context        used for resources and display metrics
     * @return the normalized drawable, or null if an argument is null
     */
    public static Drawable normalizeBitmap(Bitmap parcelableIcon, Context context) {
        if (parcelableIcon == null || context == null) {
            return null;
        }
        final Resources resources = context.getResources();
        // The input bitmap is only read. The returned drawable wraps a new 126x126 bitmap.
        final Drawable painter = new BitmapDrawable(resources, parcelableIcon);
        return new BitmapDrawable(resources, normalizeIcon(painter, context));
    }
}
