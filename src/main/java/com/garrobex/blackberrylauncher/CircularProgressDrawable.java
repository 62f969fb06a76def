/*
 * Draws a wrapped drawable scaled down inside a themed background drawable, with a progress ring
 * around it driven by the drawable level. Each level point is 3.6 degrees of arc, and any level of
 * 100 or more gives a full circle. The theme supplies the background, stroke width, background
 * inset and ring color. A bounds change only marks the ring rectangle dirty, and draw recomputes
 * it later. startAnimation runs animationProgress from 0 to 1, which fades the ring and background
 * out while the wrapped drawable grows from half to full size. Any level change cancels that
 * animation and goes back to the level-driven ring.
 */
package com.garrobex.blackberrylauncher;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable and draws a circular progress ring around it.
 */
public class CircularProgressDrawable extends Drawable {
    private Drawable innerDrawable;
    final Drawable wrappedDrawable;
    private final Paint strokePaint;
    private final RectF progressRect = new RectF();

    private int boundsInset;
    private boolean boundsDirty;
    private int cachedColor = Color.TRANSPARENT;
    private int progressColor;
    private int level = 0;
    private ObjectAnimator progressAnimator;
    /**
     * -1 means level mode. A value in [0, 1) is the animation phase, and 1 or more means the
     * animation has finished.
     */
    private float progress = -1f;

    /**
     * Scratch rect shared by all instances and overwritten by updateRect, draw and onBoundsChange,
     * so its contents never outlive one call.
     */
    private static final Rect tempRect = new Rect();

    public CircularProgressDrawable(final Drawable wrappedDrawable, final Resources.Theme theme) {
        this.wrappedDrawable = wrappedDrawable;
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        // innerDrawable is still null here, so only the wrapped bounds are set; applyTheme sets
        // the background bounds once it exists.
        setBounds(wrappedDrawable.getBounds());
        applyTheme(theme);
        // Starts in level mode at level 0, which also turns on grayscale for a
        // FilteredBitmapDrawable.
        onLevelChange(0);
    }

    private void updateRect() {
        final Drawable wrapped = innerDrawable;
        Rect b = wrapped.getBounds();
        wrapped.getPadding(tempRect);
        // Padding is in intrinsic pixels and is scaled to the actual size. For example, an
        // intrinsic width of 48, a bounds width of 96 and a left padding of 4 give an 8 px inset.
        final float insetWidthScale = b.width() / (float) wrapped.getIntrinsicWidth();
        float insetHeightScale = b.height() / (float) wrapped.getIntrinsicHeight();

        progressRect.set(b.left + tempRect.left * insetWidthScale, b.top + tempRect.top * insetHeightScale,
                b.right - tempRect.right * insetWidthScale, b.bottom - tempRect.bottom * insetHeightScale);

        final float halfStrokeWidth = strokePaint.getStrokeWidth() / 2f;
        // The stroke is centred on the oval, so insetting by half its width keeps the whole stroke
        // inside the padded area.
        progressRect.inset(halfStrokeWidth, halfStrokeWidth);

        boundsDirty = false;
    }

    private int resolveColor() {
        // The first non-transparent progressColor stays cached from then on, while a transparent
        // one is read again on each call.
        if (cachedColor != Color.TRANSPARENT) {
            return cachedColor;
        }

        cachedColor = progressColor;
        return cachedColor;
    }

    public void startAnimation() {
        // only start animation if we are not already animating one
        if (progress > -1f) {
            return;
        }

        if (progressAnimator != null) {
            progressAnimator.cancel();
        }

        setAnimationProgress(0f);
        // The animator calls setAnimationProgress through the property name and uses the default
        // duration.
        progressAnimator = ObjectAnimator.ofFloat(this, "animationProgress", 0, 1f);
        progressAnimator.start();
    }

    public void setAnimationProgress(final float progress) {
        if (progress != this.progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }

    @Override
    public void applyTheme(final Resources.Theme theme) {
        final TypedArray a = theme.obtainStyledAttributes(R.styleable.PreloadIconDrawable);
        innerDrawable = a.getDrawable(R.styleable.PreloadIconDrawable_preloadBackground);
        innerDrawable.setFilterBitmap(true);
        strokePaint.setStrokeWidth(a.getDimension(R.styleable.PreloadIconDrawable_preloadStrokeWidth, 0f));
        boundsInset = a.getDimensionPixelSize(R.styleable.PreloadIconDrawable_preloadTrackInset, 0);
        progressColor = a.getColor(R.styleable.PreloadIconDrawable_preloadColor, Color.RED);
        a.recycle();

        // Runs again so the new background gets bounds grown by boundsInset and the ring rectangle
        // is marked dirty.
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    @Override
    public void draw(final Canvas canvas) {
        // Don't draw anything if we don't have to
        final Rect oldBounds = new Rect(getBounds());
        // Skips drawing when the clip misses these bounds.
        if (canvas.getClipBounds(tempRect) && !Rect.intersects(tempRect, oldBounds)) {
            return;
        }

        if (boundsDirty) {
            updateRect();
        }

        float scale = 0.5f;
        if (progress >= 0 && progress < 1f) {
            // The alpha falls from 255 to 0. At progress 0.5 the alpha is 127 and the scale is
            // 0.75.
            strokePaint.setAlpha((int) ((1f - progress) * 255));
            innerDrawable.setAlpha(strokePaint.getAlpha());
            innerDrawable.draw(canvas);
            canvas.drawOval(progressRect, strokePaint);
            scale = 0.5f + progress * 0.5f;
        } else if (progress == -1f) {
            strokePaint.setAlpha(0xff);
            innerDrawable.setAlpha(0xff);
            innerDrawable.draw(canvas);
            if (level >= 100) {
                canvas.drawOval(progressRect, strokePaint);
            } else if (level > 0) {
                // The arc starts at 12 o'clock (-90) and runs clockwise, so level 25 gives a 90
                // degree quarter arc.
                canvas.drawArc(progressRect, -90, level * 3.6f, false, strokePaint);
            }
        } else {
            // The animation has finished, so only the wrapped drawable is drawn, at full size.
            scale = 1f;
        }

        canvas.save();
        // Scales around the bounds centre so the shrunken drawable stays centred within the ring.
        canvas.scale(scale, scale, oldBounds.exactCenterX(), oldBounds.exactCenterY());
        wrappedDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrappedDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrappedDrawable.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {
        wrappedDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        wrappedDrawable.setColorFilter(cf);
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        wrappedDrawable.setBounds(bounds);
        if (innerDrawable != null) {
            tempRect.set(bounds);
            // A negative inset grows the background outward by boundsInset on every side.
            tempRect.inset(-boundsInset, -boundsInset);
            innerDrawable.setBounds(tempRect);
        }

        boundsDirty = true;
    }

    @Override
    protected boolean onLevelChange(final int level) {
        this.level = level;

        // Cancelling here means a running animation cannot overwrite the level display.
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        progress = -1f;

        if (level > 0) {
            // Level 0 draws no ring, so the color is only needed above it.
            strokePaint.setColor(resolveColor());
        }

        // only show grey scale if pre-loading, not loaded
        if (wrappedDrawable instanceof FilteredBitmapDrawable) {
            ((FilteredBitmapDrawable) wrappedDrawable).setGrayscale(level <= 0);
        }

        invalidateSelf();
        return true;
    }
}
