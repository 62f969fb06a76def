/*
 * Abstract FrameLayout base that stores a grid cell position and a Shortcut, and drops that
 * Shortcut whenever the view leaves its window; its other overrides defer to FrameLayout
 * unchanged.
 */
package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garrobex.blackberrylauncher.items.Shortcut;

public abstract class PanelLayoutBase extends FrameLayout {
    public int cellColumn = 0;
    public int cellRow = 0;

    Shortcut item;

    /**
     * The shorter constructors chain down, with null attributes and a zero default style, so all
     * setup goes through the three-argument constructor.
     */
    public PanelLayoutBase(final Context context) {
        this(context, null);
    }

    public PanelLayoutBase(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanelLayoutBase(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the reference here means a detached layout no longer holds on to its shortcut.
        item = null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
