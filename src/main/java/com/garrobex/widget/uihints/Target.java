package com.garrobex.widget.uihints;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

/**
 * The place a hint points at: a view, or a point of the screen. The highlight is drawn with a
 * clearing paint, so it cuts a hole into the scrim. Locations are screen coordinates; the
 * highlight bounds are relative to the screen location.
 */
class Target {

    /** Radius of the highlight around a point target, in dp. */
    private static final int POINT_RADIUS_DP = 32;

    private final View host;
    private final View anchor;
    private final HighlightShape.Shape shape;
    private final Point screenLocation = new Point();
    private final Rect highlightBounds = new Rect();
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float highlightScale = 1f;

    /**
     * @param host the view drawing the highlight, redrawn while the highlight animates
     */
    Target(View host, CalloutHint hint, HighlightShape.Shape shape) {
        this.host = host;
        this.anchor = hint.anchor;
        this.shape = shape;
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        if (anchor == null) {
            int radius = (int) (POINT_RADIUS_DP * host.getResources().getDisplayMetrics().density + 0.5f);
            screenLocation.set(hint.x, hint.y);
            highlightBounds.set(-radius, -radius, radius, radius);
        } else {
            updateLocation();
        }
    }

    Point getScreenLocation() {
        return screenLocation;
    }

    Rect getHighlightBounds() {
        return highlightBounds;
    }

    float getX() {
        return screenLocation.x;
    }

    float getY() {
        return screenLocation.y;
    }

    float getHighlightScale() {
        return highlightScale;
    }

    /**
     * Grows the highlight from nothing to its full size.
     */
    void animateHighlight(int duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                highlightScale = (float) animation.getAnimatedValue();
                host.invalidate();
            }
        });
        animator.start();
    }

    /**
     * @param x horizontal screen position
     * @param y vertical screen position
     */
    boolean containsPoint(int x, int y) {
        return highlightBounds.contains(x - screenLocation.x, y - screenLocation.y);
    }

    void draw(Canvas canvas) {
        HighlightShape.draw(canvas, shape, highlightBounds, clearPaint);
    }

    /**
     * Reads the anchor view's place on the screen again. A point target does not move.
     */
    void updateLocation() {
        if (anchor != null) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            screenLocation.set(location[0], location[1]);
            highlightBounds.set(0, 0, anchor.getWidth(), anchor.getHeight());
        }
    }
}
