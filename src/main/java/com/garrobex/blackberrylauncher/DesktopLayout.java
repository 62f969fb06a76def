package com.garrobex.blackberrylauncher;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.WidgetItem;

/**
 * Layer over the desktop panels that holds the resize frame of the widget being resized. Children
 * are laid out at the position and size in their WidgetLayoutParams. While a frame is shown the
 * activity reroutes touches here: a touch on a frame edge resizes the widget, any other touch
 * closes the frame.
 */
public class DesktopLayout extends ViewGroup {

    private ResizableWidgetFrame frame;
    private boolean resizing;
    private float downX;
    private float downY;
    private final int[] location = new int[2];

    public DesktopLayout(Context context) {
        super(context);
    }

    public DesktopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DesktopLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows a resize frame around the widget's host view, replacing any frame shown before.
     */
    public void placeWidget(Activity activity, WidgetItem widget, GridPanel panel, int cellWidth, int cellHeight) {
        reset();
        AppWidgetHostView hostView = widget.getHostView();
        if (hostView == null) {
            return;
        }
        View container = hostView.getParent() instanceof View ? (View) hostView.getParent() : this;
        frame = new ResizableWidgetFrame(activity, panel, widget, container.getWidth(), container.getHeight(),
                cellWidth, cellHeight);
        WidgetLayoutParams params = new WidgetLayoutParams(hostView.getWidth(), hostView.getHeight());
        params.posX = hostView.getLeft();
        params.posY = hostView.getTop();
        addView(frame, params);
        frame.beginResize();
    }

    /**
     * True while a resize frame is shown.
     */
    public boolean isDragging() {
        return frame != null;
    }

    /**
     * Takes a touch in window coordinates. Returns true when the frame used it; a down outside
     * the frame's edges closes the frame and returns false, so the touch goes on as usual.
     */
    public boolean dispatchTouch(MotionEvent ev) {
        if (frame == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                frame.getLocationInWindow(location);
                int x = (int) ev.getX() - location[0];
                int y = (int) ev.getY() - location[1];
                if (x >= 0 && y >= 0 && x < frame.getWidth() && y < frame.getHeight() && frame.hitTestHandles(x, y)) {
                    resizing = true;
                    downX = ev.getX();
                    downY = ev.getY();
                    frame.beginResize();
                    return true;
                }
                reset();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (resizing) {
                    frame.applyDrag((int) (ev.getX() - downX), (int) (ev.getY() - downY));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (resizing) {
                    resizing = false;
                    frame.commitResize();
                    return true;
                }
                return false;
            default:
                return resizing;
        }
    }

    /**
     * Removes the resize frame, if one is shown.
     */
    public void reset() {
        if (frame != null) {
            removeView(frame);
            frame = null;
        }
        resizing = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            WidgetLayoutParams params = (WidgetLayoutParams) child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, params.width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, params.height), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            WidgetLayoutParams params = (WidgetLayoutParams) child.getLayoutParams();
            child.layout(params.posX, params.posY,
                    params.posX + child.getMeasuredWidth(), params.posY + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof WidgetLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new WidgetLayoutParams(0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new WidgetLayoutParams(p.width, p.height);
    }

    /**
     * Position and size of a child in pixels. The setters let an ObjectAnimator animate the
     * properties "width", "height", "x" and "y".
     */
    public static class WidgetLayoutParams extends ViewGroup.LayoutParams {
        public int posX;
        public int posY;

        public WidgetLayoutParams(int width, int height) {
            super(width, height);
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setX(int x) {
            this.posX = x;
        }

        public void setY(int y) {
            this.posY = y;
        }
    }
}
