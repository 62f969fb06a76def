/*
 * Draws a row of round dots, one per page, with the current page's dot fully opaque and the rest
 * dimmed. updateMarkers must run before touches do anything, since it creates the markers. Every
 * down or move maps the finger's x to the nearest marker and reports its index and centre to the
 * listener. Up or cancel reports the end of the scrub.
 */
package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of page markers, one child view per page, with the current page's marker highlighted.
 * Touching or scrubbing along the row picks the page under the finger; the listener hears the
 * page and the marker's centre (x in the parent's coordinates), then the end of the scrub.
 */
public class PageIndicator extends LinearLayout {

    /**
     * Alpha of every marker but the current one, which gets 1.
     */
    private static final float INACTIVE_ALPHA = 0.4f;

    private PageChangeListener listener;
    /**
     * Stays -1 until the first updateMarkers.
     */
    private int activeMarker = -1;
    private final int markerSize;
    private final int markerMargin;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Each marker is an 8dp dot with 4dp on each side, so markers sit 16dp apart. At density 2
        // that is a 16px dot with 8px margins.
        float density = getResources().getDisplayMetrics().density;
        markerSize = Math.round(8 * density);
        markerMargin = Math.round(4 * density);
    }

    public void setPageChangeListener(PageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Makes one marker per page and highlights the current one; with animate the highlight fades
     * instead of jumping.
     */
    public void updateMarkers(int current, int count, boolean animate) {
        // Markers are trimmed from the end and added at the end, so the existing ones keep their
        // order. New ones start dimmed.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < count) {
            View marker = new View(getContext());
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFFFFFFFF);
            marker.setBackground(dot);
            marker.setAlpha(INACTIVE_ALPHA);
            LayoutParams params = new LayoutParams(markerSize, markerSize);
            params.setMargins(markerMargin, 0, markerMargin, 0);
            addView(marker, params);
        }
        activeMarker = -1;
        showActiveMarker(current, animate);
    }

    public void setActiveMarker(int index) {
        showActiveMarker(index, true);
    }

    public int getActiveMarkerIndex() {
        return activeMarker;
    }

    private void showActiveMarker(int index, boolean animate) {
        for (int i = 0; i < getChildCount(); i++) {
            View marker = getChildAt(i);
            float alpha = i == index ? 1f : INACTIVE_ALPHA;
            if (animate) {
                // Fades with the view animator's default duration. Passing false sets the alpha at
                // once.
                marker.animate().alpha(alpha);
            } else {
                marker.setAlpha(alpha);
            }
        }
        // Stored even when the index matches no child; in that case every marker stays dimmed.
        activeMarker = index;
    }

    /**
     * The marker nearest to x, or -1 when there are none.
     */
    private int markerAt(float x) {
        int nearest = -1;
        float distance = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View marker = getChildAt(i);
            // Distance from x to the marker's centre, in this view's coordinates. With lefts 8 and
            // 32 and width 16, the centres are 16 and 40. For x=30 the distances are 14 and 10, so
            // marker 1 wins. Because of the strict comparison, ties keep the lower index.
            float d = Math.abs(x - (marker.getLeft() + marker.getWidth() / 2f));
            if (d < distance) {
                distance = d;
                nearest = i;
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener or no markers, touches get the plain LinearLayout handling.
        if (listener == null || getChildCount() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                int index = markerAt(event.getX());
                View marker = getChildAt(index);
                // Adding getLeft() moves the centre into the parent's coordinates. The index
                // cannot be -1 here, because markers exist.
                listener.onPageChanged(index, getLeft() + marker.getLeft() + marker.getWidth() / 2);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onScrollEnd();
                break;
            default:
                break;
        }
        // Claims every event so the moves after the down keep arriving.
        return true;
    }

    public interface PageChangeListener {
        void onPageChanged(int position, int markerCenter);

        void onScrollEnd();
    }
}
