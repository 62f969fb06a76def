/*
 * Links a nested RecyclerView to a separate ScrollView, found by id, so that list scrolling and
 * flings also move that scroll view and the header inside it. onStartNestedScroll accepts only
 * RecyclerView targets and attaches one shared scroll listener to the current target. On idle,
 * that listener snaps the scroll view fully open at 0 or collapsed to the header's height. The
 * views are looked up in onFinishInflate using ids that only the two-argument constructor reads
 * from XML.
 */
package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class ToolbarScrollingCoordinatorLayout extends FrameLayout implements android.support.v4.view.NestedScrollingParent {

  private int scrollViewId;

  private View headerView;

  private int headerViewId;

  private ScrollView scrollView;

  private RecyclerView nestedRecyclerView;

  private RecyclerView.OnScrollListener scrollListener;

  private final android.support.v4.view.NestedScrollingParentHelper nestedScrollHelper = new android.support.v4.view.NestedScrollingParentHelper(this);

  public ToolbarScrollingCoordinatorLayout(Context context) {
    super(context);
  }

  public ToolbarScrollingCoordinatorLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Only this constructor reads the two ids, with -1 when unset. The other constructors leave
    // both ids at 0.
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolbarScrollingCoordinatorLayout, 0, 0);
    try {
      scrollViewId = a.getResourceId(R.styleable.ToolbarScrollingCoordinatorLayout_scrollViewId, -1);
      headerViewId = a.getResourceId(R.styleable.ToolbarScrollingCoordinatorLayout_headerViewId, -1);
    } finally {
      a.recycle();
    }
  }

  public ToolbarScrollingCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public ToolbarScrollingCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }


  @Override
  public int getNestedScrollAxes() {
    return nestedScrollHelper.getNestedScrollAxes();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Drops the listener and the reference to the last RecyclerView target, so the list no longer
    // calls back into this layout.
    if (nestedRecyclerView != null) {
      nestedRecyclerView.removeOnScrollListener(scrollListener);
      nestedRecyclerView = null;
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // The scroll listener below uses both views without null checks, so both ids must resolve to
    // views in this hierarchy.
    scrollView = (ScrollView) findViewById(scrollViewId);
    headerView = findViewById(headerViewId);

    scrollListener = new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          // On idle, when item 0 is laid out with its top below the RecyclerView's top, the list
          // is at its start, and the header is shown in full by scrolling to 0.
          View v = recyclerView.getLayoutManager().findViewByPosition(0);
          boolean firstRowVisible = v != null && v.getTop() > recyclerView.getTop();
          if (firstRowVisible) {
            if (scrollView.getScrollY() > 0) {
                scrollView.smoothScrollTo(0, 0);
            }
          } else {
            // Otherwise, a partly hidden header snaps to the nearer end: with a 200 px header,
            // scrollY 120 goes to 200 and 80 goes to 0, and exactly 100 also goes to 0.
            int snapPoint = headerView.getHeight();
            if (scrollView.getScrollY() > 0 && scrollView.getScrollY() < snapPoint) {
                if (scrollView.getScrollY() > snapPoint / 2) {
                  scrollView.smoothScrollTo(0, snapPoint);
                } else {
                  scrollView.smoothScrollTo(0, 0);
                }
            }
          }
        }
      }
    };
  }

  @Override
  public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
    // Passes the list's vertical fling velocity to the scroll view and returns false, so the
    // child's own fling is not marked as consumed.
    scrollView.fling((int) velocityY);
    return false;
  }

  @Override
  public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

    // Moves the scroll view by the distance the list itself consumed, so the header and the list
    // move together; unconsumed distance is ignored.
    scrollView.scrollBy(0, dyConsumed);

  }

  @Override
  public void onNestedScrollAccepted(View child, View target, int axes) {
    nestedScrollHelper.onNestedScrollAccepted(child, target, axes);
  }

  @Override
  public boolean onStartNestedScroll(View child, View target, int axes) {
    // A new target replaces the old one, and the listener moves with it; a target that is not a
    // RecyclerView leaves no target at all.
    if (nestedRecyclerView != target) {
      // Stop listening to any previous view
      if (nestedRecyclerView != null) {
        nestedRecyclerView.removeOnScrollListener(scrollListener);
        nestedRecyclerView = null;
      }
      // Start listening to the new view
      if (target instanceof RecyclerView) {
        nestedRecyclerView = (RecyclerView) target;
        nestedRecyclerView.addOnScrollListener(scrollListener);
      }
    }

    // Returning true only for RecyclerView targets means other nested-scrolling children get no
    // further nested callbacks from this parent.
    return nestedRecyclerView != null;
  }

  @Override
  public void onStopNestedScroll(View target) {
    nestedScrollHelper.onStopNestedScroll(target);
  }
}
