/*
 * A ScrollView that never intercepts or consumes touch events, so touches reach its children or go
 * back to its parent. It moves only through calls such as scrollBy, smoothScrollTo or fling.
 */
package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A scroll view that won't react to touch events.
 */
public class UntouchableScrollView extends ScrollView {

  public UntouchableScrollView(Context context) {
    super(context);
  }

  public UntouchableScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public UntouchableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public UntouchableScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Returning false leaves every gesture to the children, so a finger drag never starts a scroll
   * here.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return false;
  }

}
