package com.garrobex.widget.uihints;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The shape cut out of the scrim over a highlighted target.
 */
final class HighlightShape {

    enum Shape {
        CIRCLE
    }

    private HighlightShape() { }

    /**
     * Draws the shape over the bounds, e.g. a circle touching the corners of the bounds.
     */
    static void draw(Canvas canvas, Shape shape, Rect bounds, Paint paint) {
        switch (shape) {
            case CIRCLE:
                float radius = (float) Math.hypot(bounds.width(), bounds.height()) / 2f;
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
                break;
        }
    }
}
