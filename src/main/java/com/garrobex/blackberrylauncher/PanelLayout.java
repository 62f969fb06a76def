package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Root view of a panel page. In overview mode the whole panel is one touch target, so touches are
 * kept from its children.
 */
public class PanelLayout extends PanelLayoutBase {

    private boolean dispatchTouchToChildren = true;

    public PanelLayout(final Context context) {
        super(context);
    }

    public PanelLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDispatchTouchToChildren(final boolean dispatch) {
        dispatchTouchToChildren = dispatch;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        return !dispatchTouchToChildren || super.onInterceptTouchEvent(ev);
    }
}
