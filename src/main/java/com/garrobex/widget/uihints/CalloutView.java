package com.garrobex.widget.uihints;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

/**
 * The text bubble of a hint, with a pointer towards its anchor point. It places itself above the
 * anchor point when there is room, otherwise below it, and stays inside its parent.
 */
class CalloutView extends TextView {

    /** Size of the pointer and the corner radius, in dp. */
    private static final int POINTER_DP = 10;

    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pointerPath = new Path();
    private final RectF bubble = new RectF();
    private final int pointerSize;

    private boolean pointerVisible = true;
    private boolean below;
    private int anchorX;
    private int anchorY;
    private int anchorOffset;

    CalloutView(Context context) {
        super(context);
        Resources res = context.getResources();
        pointerSize = (int) (POINTER_DP * res.getDisplayMetrics().density + 0.5f);
        bubblePaint.setColor(res.getColor(ResourceIds.Colors.sky_blue));
        setTextColor(res.getColor(ResourceIds.Colors.font_bright_primary));
        // Room for the pointer on both sides, so the bubble can flip without a new measure.
        setPadding(res.getDimensionPixelSize(ResourceIds.Dimens.callout_left_padding),
                res.getDimensionPixelSize(ResourceIds.Dimens.callout_top_padding) + pointerSize,
                res.getDimensionPixelSize(ResourceIds.Dimens.callout_right_padding),
                res.getDimensionPixelSize(ResourceIds.Dimens.callout_bottom_padding) + pointerSize);
        setVisibility(INVISIBLE);
    }

    void setPointerVisible(boolean visible) {
        pointerVisible = visible;
        invalidate();
    }

    /**
     * @param x horizontal position of the anchor in the parent
     * @param y vertical position of the anchor in the parent
     */
    void setAnchorPoint(int x, int y) {
        anchorX = x;
        anchorY = y;
        updatePosition();
    }

    /**
     * @param offset distance kept between the anchor point and the pointer's tip
     */
    void setAnchorOffset(int offset) {
        anchorOffset = offset;
        updatePosition();
    }

    /**
     * Anchor points come in the parent's coordinates, so a new offset of the parent on the screen
     * only places the callout again.
     */
    void setContainerOffsetY(int offsetY) {
        updatePosition();
    }

    void animateIn(int duration) {
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(duration).start();
    }

    void dismiss() {
        animate().cancel();
        setVisibility(GONE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updatePosition();
    }

    private void updatePosition() {
        View parent = (View) getParent();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (parent == null || width == 0) {
            return;
        }

        // Above the anchor when the bubble fits between the anchor and the top of the parent.
        int top = anchorY - anchorOffset - height + (pointerVisible ? 0 : pointerSize);
        below = top < 0;
        if (below) {
            top = anchorY + anchorOffset - (pointerVisible ? 0 : pointerSize);
        }
        int left = Math.max(0, Math.min(anchorX - width / 2, parent.getWidth() - width));
        setX(left);
        setY(top);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        bubble.set(0, pointerSize, width, height - pointerSize);
        canvas.drawRoundRect(bubble, pointerSize, pointerSize, bubblePaint);

        if (pointerVisible) {
            // The tip sits over the anchor, clamped to the bubble's straight edge.
            float tipX = Math.max(2 * pointerSize, Math.min(anchorX - getX(), width - 2 * pointerSize));
            pointerPath.reset();
            if (below) {
                pointerPath.moveTo(tipX - pointerSize, pointerSize);
                pointerPath.lineTo(tipX, 0);
                pointerPath.lineTo(tipX + pointerSize, pointerSize);
            } else {
                pointerPath.moveTo(tipX - pointerSize, height - pointerSize);
                pointerPath.lineTo(tipX, height);
                pointerPath.lineTo(tipX + pointerSize, height - pointerSize);
            }
            pointerPath.close();
            canvas.drawPath(pointerPath, bubblePaint);
        }
        super.onDraw(canvas);
    }
}
