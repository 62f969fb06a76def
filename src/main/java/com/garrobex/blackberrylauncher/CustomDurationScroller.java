/*
 * Scroller that can swap any requested scroll duration for one fixed duration, read from two
 * integer resources. The swap only happens while useCustomDuration is on, which is off by default.
 */
package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.widget.Scroller;

public class CustomDurationScroller extends Scroller {
    private Context context;
    private int duration;
    private boolean useCustomDuration;

    public CustomDurationScroller(Context context) {
        super(context);
        this.context = context;
        useCustomDuration = false;
        initDuration();
    }

    public void initDuration() {
        final int baseDuration = context.getResources().getInteger(R.integer.ckb_scrolling_base_duration);
        final int multiplier = context.getResources().getInteger(R.integer.ckb_scrolling_multiplier_percentage);
        // Multiplies before dividing so integer division loses less precision. For example, a base
        // of 500 and a multiplier of 150 give 750.
        setDuration(baseDuration * multiplier / 100);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setUseCustomDuration(boolean useCustomDuration) {
        this.useCustomDuration = useCustomDuration;
    }

    public boolean isUseCustomDuration() {
        return useCustomDuration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        if (useCustomDuration) {
            super.startScroll(startX, startY, dx, dy, duration);
        } else {
            super.startScroll(startX, startY, dx, dy);
        }
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // When the custom duration is on, it replaces the caller's duration; otherwise the
        // caller's duration is used unchanged.
        super.startScroll(startX, startY, dx, dy, useCustomDuration ? this.duration : duration);
    }
}
