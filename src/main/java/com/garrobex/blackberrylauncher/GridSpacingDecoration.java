package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * An item decoration that reserves space below items and draws a divider line of the given
 * color and width (in dp) there.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint;

    /**
     * width is in dp and converted once here. Example: 1dp at density 3.0 gives a 3px stroke.
     */
    public GridSpacingDecoration(Context context, int color, float width) {
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                width,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();

        // Positions at or past state.getItemCount() get no gap. The gap height truncates the stroke width, so
        // 2.5px reserves 2px.
        if (position < state.getItemCount()) {
            outRect.set(0, 0, 0, (int) paint.getStrokeWidth());
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Draws half the stroke below the child's bottom. With a 3px stroke yOffset is 1, keeping
        // the line near the middle of the gap.
        int yOffset = (int) (paint.getStrokeWidth() / 2f);

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            int position = ((RecyclerView.LayoutParams) child.getLayoutParams()).getViewLayoutPosition();
            if (position < state.getItemCount()) {
                int left = child.getLeft();
                int right = child.getRight();
                int bottom = child.getBottom() + yOffset;
                canvas.drawLine(left, bottom, right, bottom, paint);
            }
        }
    }
}
