package com.garrobex.blackberrylauncher;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that can begin a new animated cross-fade from a source bitmap to a
 * destination bitmap after the source bitmap has been set.
 */
public class CrossFadeImageView extends View {
    private ValueAnimator crossFadeAnimator;
    private boolean crossFadeEnabled;
    private float crossFadeProgress;
    private Bitmap srcBitmap;
    private Bitmap dstBitmap;
    private int srcWidth;
    private int srcHeight;
    /**
     * FILTER_BITMAP_FLAG smooths scaled bitmaps. This one paint's alpha and color filter apply to
     * both the source and the destination bitmap.
     */
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Rect startRect = new Rect();
    private Rect endRect = new Rect();
    private Rect currentRect = new Rect();

    public CrossFadeImageView(Context context) {
        super(context);
    }

    public CrossFadeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossFadeImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public CrossFadeImageView(Context context, AttributeSet attrs, int style, int styleRes) {
        super(context, attrs, style, styleRes);
    }

    /**
     * Returns the bounds containing all non-transparent pixels within a bitmap.
     */
    private Rect findOpaqueBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int top;
        int bottom;
        int left;
        int right;
        int y;
        int x;

        // Holds one row of ARGB pixels and is reused for every row read.
        int[] buffer = new int[width];

        top = 0;

        search:
        while (top < height) {
            bitmap.getPixels(buffer, 0, width, 0, top, width, 1);
            for (x = 0; x < width; x++) {
                // The unsigned shift leaves only the alpha byte (0 to 255), so any pixel with
                // alpha above zero counts as visible.
                if ((buffer[x] >>> 24) > 0) {
                    break search;
                }
            }
            top++;
        }

        // The scan stops at top, so a fully transparent bitmap skips both this scan and the column
        // scan.
        bottom = height - 1;

        search:
        while (bottom >= top) {
            bitmap.getPixels(buffer, 0, width, 0, bottom, width, 1);
            for (x = 0; x < width; x++) {
                if ((buffer[x] >>> 24) > 0) {
                    break search;
                }
            }
            bottom--;
        }

        left = width;
        right = -1;

        for (y = top; y <= bottom; y++) {
            bitmap.getPixels(buffer, 0, width, 0, y, width, 1);
            // Only columns left of the best found so far are checked, so each row can only narrow
            // the bounds further.
            for (x = 0; x < left; x++) {
                if ((buffer[x] >>> 24) > 0) {
                    left = x;
                    break;
                }
            }
            for (x = width - 1; x > right; x--) {
                if ((buffer[x] >>> 24) > 0) {
                    right = x;
                    break;
                }
            }
        }

        // A bitmap with no visible pixel falls back to its full bounds.
        if (top == height) {
            return new Rect(0, 0, width, height);
        }

        // Right and bottom are the last visible column and row themselves, not one past them.
        return new Rect(left, top, right, bottom);
    }

    /**
     * Sets a new source bitmap and prepares a cross-fade from its opaque
     * bounds, centered within the given size, to the full given size.
     * 
     * @param bmp the new source bitmap
     * @param width the full width of the drawing area
     * @param height the full height of the drawing area
     */
    public void startCrossFade(Bitmap bmp, int width, int height) {
        srcBitmap = bmp;
        if (srcBitmap == null) {
            return;
        }

        // Cancel first so that a running animator's update cannot overwrite the progress reset
        // below.
        if (crossFadeAnimator != null) {
            crossFadeAnimator.cancel();
        }
        srcWidth = width;
        srcHeight = height;
        crossFadeEnabled = true;
        crossFadeProgress = 0;
        srcRect.set(findOpaqueBounds(srcBitmap));
        startRect.set(srcRect);
        // This centers the bitmap in the drawing area. For example, an area 100 wide with a bitmap
        // 80 wide gives an offset of 10.
        int xOffset = (srcWidth - srcBitmap.getWidth()) / 2;
        int yOffset = (srcHeight - srcBitmap.getHeight()) / 2;
        startRect.offset(xOffset, yOffset);
        // The full area is only the default target. A later setDstBitmap replaces it and reads the
        // srcWidth and srcHeight set above.
        endRect.set(0, 0, srcWidth, srcHeight);
    }

    /**
     * Returns the color filter that is applied when drawing the bitmaps.
     */
    public ColorFilter getColorFilter() {
        return paint.getColorFilter();
    }

    /**
     * Returns an animator that controls the cross-fade progress in the range
     * [0,1].
     */
    public Animator getCrossFadeAnimator() {
        if (crossFadeAnimator == null) {
            // The animator is created once and reused, which lets startCrossFade cancel it.
            crossFadeAnimator = ValueAnimator.ofFloat(0, 1);
            crossFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    crossFadeProgress = (Float) valueAnimator.getAnimatedValue();
                    invalidate();
                }
            });
            crossFadeAnimator.setDuration(300);
        }
        return crossFadeAnimator;
    }

    /**
     * Returns the current cross-fade progress.
     */
    public float getCrossFadeProgress() {
        return crossFadeProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (srcBitmap != null) {
            int x;
            int y;
            int width;
            int height;

            canvas.save();
            // Maps the srcWidth by srcHeight coordinate space onto the measured view size.
            canvas.scale((float) getMeasuredWidth() / (float) srcWidth, (float) getMeasuredHeight() / (float) srcHeight);
            if (!crossFadeEnabled) {
                canvas.drawBitmap(srcBitmap, 0, 0, paint);
            } else {
                // Each edge is interpolated linearly. For example, a start left of 10, an end left
                // of 0 and progress 0.5 give 5.
                x = startRect.left + (int) ((endRect.left - startRect.left) * crossFadeProgress);
                y = startRect.top + (int) ((endRect.top - startRect.top) * crossFadeProgress);
                width = startRect.width() + (int) ((endRect.width() - startRect.width()) * crossFadeProgress);
                height = startRect.height() + (int) ((endRect.height() - startRect.height()) * crossFadeProgress);
                currentRect.set(x, y, x + width, y + height);

                // The source fades from 255 to 0 while the destination fades from 0 to 255.
                // Without a destination, only the source fades out.
                paint.setAlpha((int) (255 * (1 - crossFadeProgress)));
                canvas.drawBitmap(srcBitmap, srcRect, currentRect, paint);
                if (dstBitmap != null) {
                    paint.setAlpha((int) (255 * crossFadeProgress));
                    canvas.drawBitmap(dstBitmap, dstRect, currentRect, paint);
                }
            }
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the offered size whatever the spec mode, so the bitmap size never affects
        // the measure.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Sets a color filter that is applied when drawing the bitmaps.
     */
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidate();
    }

    /**
     * Sets the destination bitmap to cross-fade into. The target bounds of the
     * cross-fade are recalculated when the destination changes.
     */
    public void setDstBitmap(Bitmap bmp) {
        // A null bitmap keeps the previous dstRect and endRect, and onDraw then draws only the
        // source.
        dstBitmap = bmp;
        if (dstBitmap == null) {
            return;
        }
        dstRect.set(findOpaqueBounds(dstBitmap));
        // The larger ratio makes the destination cover the whole area. For example, a 100x100 area
        // and a 50x80 destination give a scale of 2.
        float scale = Math.max((float) srcWidth / dstBitmap.getWidth(), (float) srcHeight / dstBitmap.getHeight());
        // Unlike startRect, this has no centering offset, so the bounds stay anchored at the
        // area's top left.
        endRect.set((int) (dstRect.left * scale), (int) (dstRect.top * scale), (int) (dstRect.right * scale), (int) (dstRect.bottom * scale));
    }

    /**
     * Sets the source bitmap. This will transform and show the source bitmap
     * within the view without any cross-fade animation. Once a source bitmap
     * has been set and shown, use {@link #setDstBitmap} and
     * {@link #getCrossFadeAnimator} to animate from the source bitmap to a
     * destination bitmap.
     */
    public void setSrcBitmap(Bitmap bmp) {
        srcBitmap = bmp;
        if (srcBitmap == null) {
            return;
        }
        // The coordinate space becomes the bitmap's own size, so onDraw stretches the whole bitmap
        // to the view.
        srcWidth = srcBitmap.getWidth();
        srcHeight = srcBitmap.getHeight();
        crossFadeEnabled = false;
        crossFadeProgress = 0;
    }
}
