/*
 * Lays out adapter items as cells of a fixed column-by-row grid, matches its children to the
 * adapter on every layout pass, and turns touches into item clicks, long presses, flings and
 * double taps. onMeasure derives the cell size that measureCell, layoutCell, getColumnAt, getRowAt
 * and showImage all rely on, so those give useful values only after a measure pass. onLayout
 * matches children to adapter items by the id of the ItemBase in each child's tag, and it keeps
 * childPositions, the child-to-position map that the key, click and gesture handlers read.
 * showImage and finishPendingAnimation share four rotating slots of rectangle, alpha and animator,
 * which dispatchDraw paints behind the children as a faint white copy of one bitmap.
 */
package com.garrobex.blackberrylauncher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.garrobex.blackberrylauncher.data.GridSize;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * A custom AdapterView that lays out its children in a grid.
 */
public class PositionalGridView extends AdapterView<Adapter> {

  private int columnCount = 4;

  private int rowCount = 4;

  private View pressedView;

  private GestureDetector gestureDetector;

  /**
   * Receives the empty-space and item-fling callbacks; when it is null, those gestures get only
   * the default handling.
   */
  GestureListener gestureListener;

  /**
   * Cell size in pixels, set by onMeasure and 0 until the first measure pass.
   */
  private int cellWidth;

  private int cellHeight;

  private Adapter adapter;

  /**
   * Registered only while an adapter is set; every change it reports calls requestLayout, so
   * onLayout matches the children to the adapter again.
   */
  private DataSetObserver adapterObserver;

  // Paint used to draw the fading bitmap
  private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  // Keep track of the cross fade animation
  private ValueAnimator[] cellAnimators = new ValueAnimator[4];
  private DecelerateInterpolator interpolator = new DecelerateInterpolator(2.5f);
  /**
   * Four slots indexed alike across cellRects, cellAlphas and cellAnimators; currentAnimIndex
   * names the slot faded in most recently and advances by one, wrapping from 3 back to 0.
   */
  private Rect[] cellRects = new Rect[4];
  private int[] cellAlphas = new int[4];
  private int currentAnimIndex = 0;
  /**
   * Set by showImage and cleared by finishPendingAnimation, which starts the final fade-out only
   * while this is true.
   */
  private boolean animating = false;
  /**
   * The single bitmap drawn in every slot; while it is null, dispatchDraw draws nothing extra.
   */
  private Bitmap bitmap;
  /**
   * Attached only to the slot that finishPendingAnimation fades out, so the bitmap is dropped once
   * that last fade ends. showImage detaches it first because cancelling an animator also reports
   * its end, which would otherwise clear the new bitmap.
   */
  private AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
    @Override
    public void onAnimationEnd(Animator animation) {
      super.onAnimationEnd(animation);

      // clean bitmap
      bitmap = null;
    }
  };

  /**
   * Maps each child view to its adapter position as of the last onLayout; each matched or added
   * child writes its entry, and removed children lose theirs.
   */
  HashMap<View, Integer> childPositions = new HashMap<View, Integer>();

  /**
   * Lets a focused cell be opened with the Enter key by reporting an item click at its stored
   * position; other keys return false and are not consumed.
   */
  View.OnKeyListener keyListener = new View.OnKeyListener() {

    @Override
    public boolean onKey(final View v, int keyCode, KeyEvent event) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
          int position = childPositions.get(v);
          return performItemClick(v, position, adapter.getItemId(position));

      }
      return false;
    }
  };

  /**
   * Pixels added to each cell's left edge to centre the grid when the width is not an exact
   * multiple of the column count; set in onMeasure.
   */
  private int horizontalOffset = 0;

  public PositionalGridView(Context context) {
    this(context, null);
  }

  public PositionalGridView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PositionalGridView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    gestureDetector = new GestureDetector(context, new GestureHandler());
    // GestureDetector stores its touch slop as a squared distance, so multiplying by 0.75 twice
    // cuts the movement threshold to three quarters: a stored 64 (8 px) becomes 36 (6 px). If the
    // field is missing or cannot be accessed, the default slop stays and a warning is logged.
    try {
      Field f = gestureDetector.getClass().getDeclaredField("mTouchSlopSquare");
      f.setAccessible(true);
      int initialSlopSqrt = (Integer) f.get(gestureDetector);
      f.set(gestureDetector, (int) (initialSlopSqrt * 0.75 * 0.75d));
    } catch (NoSuchFieldException e) {
      Logger.warnMessage(e.getMessage());
    } catch (IllegalAccessException e) {
      Logger.warnMessage(e.getMessage());
    }

    // White with SRC_ATOP turns every opaque pixel of the bitmap solid white, so each slot shows
    // the bitmap's silhouette, with a strength set only by that slot's alpha.
    paint.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP));

    for (int i = 0; i < cellRects.length; i++) {
      cellRects[i] = new Rect();
      cellAnimators[i] = new ValueAnimator();
      final int cellIndex = i;
      // Each tick stores the slot's alpha and redraws only that slot's rectangle.
      cellAnimators[i].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          int value = (int) animation.getAnimatedValue();
          cellAlphas[cellIndex] = value;
          invalidate(cellRects[cellIndex]);
        }
      });
      cellAnimators[i].setInterpolator(interpolator);
      cellAnimators[i].setDuration(900);
    }

  }

  /**
   * Starts the animator from the slot's current alpha toward the target and gives it only what is
   * left of a 900 ms budget: an animator already 300 ms in runs for 600 ms, and one past 900 ms
   * runs for 0 ms. Does nothing when the alpha already equals the target.
   */
  private void startAlphaAnimation(ValueAnimator animator, int from, int to, long currentPlayTime) {
    if(from != to) {
      animator.setIntValues(from, to);
      // Keep the animation total time to 900 ms
      animator.setDuration(Math.max(0, 900 - currentPlayTime));
      animator.start();
    }
  }

  /**
   * Hit-tests against each child's laid-out bounds, ignoring any translation still running from
   * onLayout's slide, and returns the first child in child order that contains the point, or null
   * over empty space.
   */
  private View findChildAt(int x, int y) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      Rect rect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());

      if (rect.contains(x, y)) {
        return child;
      }
    }

    return null;
  }

  /**
   * Appends the view at the end of the child list without requesting another layout, so existing
   * children keep their indices while onLayout is still looping over them. The view must already
   * carry GridLayoutParams.
   */
  private void addCell(View view) {
    addViewInLayout(view, -1, (GridLayoutParams) view.getLayoutParams(), true);
    measureCell(view);
  }

  /**
   * Flooring instead of a plain int cast keeps points left of the padding negative: with 20 px
   * padding and 260 px cells, x 300 gives column 1, but x 10 gives -1 rather than 0.
   */
  public int getColumnAt(int x) {
    return (int) Math.floor((float) (x - getPaddingStart()) / cellWidth);
  }

  /**
   * Returns the view associated with the given item, or null if it is not currently visible.
   *
   * @param item The item
   * @return The View
   */
  public View findViewForItem(ItemBase item) {
    // Compares ids taken from the children's tags, so every child must carry an ItemBase tag.
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      ItemBase childItem = (ItemBase) child.getTag();
      if (childItem.getId() == item.getId()) {
        return child;
      }
    }
    return null;
  }

  public GridLayoutParams createLayoutParams(AttributeSet attrs) {
    return new GridLayoutParams(getContext(), attrs);
  }

  /**
   * Fades out the current image animation if one is still running.
   */
  public void finishPendingAnimation() {
    if (bitmap != null) {
      if(animating) {
        // Reads how long the current slot has already run, so its fade-out gets only the rest of
        // the 900 ms. animatorListener is attached after cancel() so that the cancel itself does
        // not clear the bitmap.
        long currentPlayTime = cellAnimators[currentAnimIndex].getCurrentPlayTime();
        cellAnimators[currentAnimIndex].cancel();
        cellAnimators[currentAnimIndex].addListener(animatorListener);

        animating = false;
        startAlphaAnimation(cellAnimators[currentAnimIndex], cellAlphas[currentAnimIndex], 0, currentPlayTime);
      }
    }
  }

  public int getCellHeight() {
    return cellHeight;
  }

  public int getCellWidth() {
    return cellWidth;
  }

  public int getColumnCount() {
    return columnCount;
  }

  public final GestureListener getOnGestureListener() {
    return gestureListener;
  }

  /**
   * Sets the gesture listener.
   *
   * @param gestureListener The listener
   */
  public void setOnGestureListener(GestureListener gestureListener) {
    this.gestureListener = gestureListener;
  }

  /**
   * Floors the same way as getColumnAt, using the top padding and cellHeight.
   */
  public int getRowAt(int y) {
    return (int) Math.floor((float) (y - getPaddingTop()) / cellHeight);
  }

  public int getRowCount() {
    return rowCount;
  }

  /**
   * Takes effect at the next measure pass; this does not request a layout itself.
   */
  public void setGridSize(int columns, int rows) {
    columnCount = columns;
    rowCount = rows;
  }

  @Override
  public View getSelectedView() {
    return null;
  }

  /**
   * Fades in a white silhouette of the bitmap at a cell. rect is relative to the cell at column
   * and row and is shifted into view coordinates. Does nothing when bitmap or rect is null.
   */
  public void showImage(Bitmap bitmap, int column, int row, Rect rect) {


    if (bitmap == null || rect == null) {
      return;
    }

    // end current animation
    cellAnimators[currentAnimIndex].removeListener(animatorListener);
    // A different bitmap from the one shown resets all four slots to invisible at once, because
    // every slot draws the same bitmap.
    if(this.bitmap != bitmap) {
      this.bitmap = bitmap;
      // cancel all previous animations
      for (int i = 0; i < cellRects.length; i++) {
        cellAnimators[i].cancel();
        cellAlphas[i] = 0;
      }
    }

    animating = true;
    // Fades the current slot out, then moves to the next slot and fades it in to alpha 50 of 255,
    // so repeated calls can leave up to four overlapping fades running.
    long currentPlayTime = cellAnimators[currentAnimIndex].getCurrentPlayTime();
    cellAnimators[currentAnimIndex].cancel();
    startAlphaAnimation(cellAnimators[currentAnimIndex], cellAlphas[currentAnimIndex], 0, currentPlayTime);

    // incr current index
    currentAnimIndex = (currentAnimIndex + 1) % 4;
    currentPlayTime = cellAnimators[currentAnimIndex].getCurrentPlayTime();
    // cancel current animation
    cellAnimators[currentAnimIndex].cancel();

    cellRects[currentAnimIndex].set(rect);
    // The rect moves by the padding plus column and row times the cell size: cell (2, 1) with 260
    // by 300 cells and 20 px padding moves by (540, 320).
    cellRects[currentAnimIndex].offset(getPaddingStart() + column * cellWidth, getPaddingTop() + row * cellHeight);
    startAlphaAnimation(cellAnimators[currentAnimIndex], cellAlphas[currentAnimIndex], 50, currentPlayTime);
    invalidate();

  }

  @Override
  public void setSelection(int position) {
    // Selection is not supported
  }

  @Override
  public boolean shouldDelayChildPressedState() {
    return false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("\n");
    sb.append("----------------------------");
    if (adapter != null) {
      for (int i = 0; i < adapter.getCount(); i++) {
        sb.append("\n");
        sb.append(adapter.getItem(i).toString());
      }
    }
    return sb.toString();
  }

  protected void measureCell(View view) {
    // Measure the cell to fill the grid rectangle it is assigned to
    GridLayoutParams lp = (GridLayoutParams) view.getLayoutParams();
    // Spans multiply the cell size and EXACTLY forces that size on the view; a span of 0, the
    // field default, measures the view to zero.
    int w = lp.columnSpan;
    int h = lp.rowSpan;
    view.measure(MeasureSpec.makeMeasureSpec(cellWidth * w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeight
        * h, MeasureSpec.EXACTLY));
  }

  /**
   * Notifies the item long click listener and gives haptic feedback if it handled the event.
   */
  public boolean dispatchItemLongClick(View view, int position, long id) {
    // Haptic feedback happens only when the listener returns true; with no listener, the result is
    // false.
    boolean handled = false;

    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);

    final AdapterView.OnItemLongClickListener listener = getOnItemLongClickListener();
    if (listener != null) {
      handled = listener.onItemLongClick(PositionalGridView.this, view, position, id);
    }

    if (handled) {
      if (isHapticFeedbackEnabled()) {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      }
    }

    return handled;
  }

  protected GridLayoutParams createDefaultLayoutParams() {
    return new GridLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  protected void layoutCell(View view) {
    GridLayoutParams lp = (GridLayoutParams) view.getLayoutParams();
    int col = lp.column;
    int row = lp.row;
    int width = view.getMeasuredWidth();
    int height = view.getMeasuredHeight();

    // Places the view at its cell's top-left corner plus horizontalOffset and keeps its measured
    // size.
    int left = getPaddingStart() + cellWidth * col + horizontalOffset;
    int top = getPaddingTop() + cellHeight * row;
    view.layout(left, top, left + width, top + height);
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return p instanceof GridLayoutParams;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // The bitmaps are drawn before super.dispatchDraw, so the silhouettes sit beneath the cells;
    // slots at alpha 0 are skipped.
    if (bitmap != null) {
      for (int i = 0; i < cellRects.length; i++) {
        if (cellAlphas[i] > 0) {
          paint.setAlpha(cellAlphas[i]);
          canvas.drawBitmap(bitmap, null, cellRects[i], paint);
        }
      }
    }
    super.dispatchDraw(canvas);
  }

  @Override
  protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
    return createDefaultLayoutParams();
  }

  @Override
  public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
    return createLayoutParams(attrs);
  }

  @Override
  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    // Converted params start with row, column and both spans at 0.
    return new GridLayoutParams(p);
  }

  @Override
  public Adapter getAdapter() {
    return adapter;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    // Never intercepts, so children still receive their events, but each event passing through
    // here also goes to the gesture detector. ACTION_DOWN returns early after feeding the
    // detector, so it is not fed twice.
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        pressedView = findChildAt((int) ev.getX(), (int) ev.getY());
        // App widget host views are not given the pressed state.
        if (pressedView != null && !(pressedView instanceof AppWidgetHostView)) {
          pressedView.setPressed(true);
        }
        gestureDetector.onTouchEvent(ev);
        return false;

      case MotionEvent.ACTION_MOVE:

        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        // On up or cancel, clears the pressed state that was set on down.
        if (pressedView != null && pressedView.isPressed()) {
          pressedView.setPressed(false);
          pressedView = null;
        }
        break;
      default:
        break;
    }

    gestureDetector.onTouchEvent(ev);
    return false;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (adapter != null) {
      // Indices below prevCount hold the children present before this pass, and new cells are
      // appended after them, so positionAndSize marks which of the old children are still in the
      // data set.
      int prevCount = getChildCount();
      int newCount = adapter.getCount();
      boolean[] positionAndSize = new boolean[prevCount];

      // Update or add cells for the current data set
      for (int i = 0; i < newCount; i++) {
        ItemBase item = (ItemBase) adapter.getItem(i);
        long itemId = item.getId();
        View child = null;
        for (int j = 0; j < prevCount; j++) {
          View candidate = getChildAt(j);
          if (itemId == ((ItemBase) candidate.getTag()).getId()) {

            // The position is captured before the relayout so that a moved cell can slide from
            // where it was drawn.
            float xBeforeLayout = candidate.getX();
            float yBeforeLayout = candidate.getY();

            // Found the item again, so update it
            View newView = adapter.getView(i, candidate, this);
                measureCell(newView);
                layoutCell(newView);

            float xAfterView = newView.getX();
            float yAfterlayout = newView.getY();
            // Setting the translation to old minus new puts the view back where it was, and
            // animating it to 0 slides it into its new cell: a move from x 20 to x 280 sets
            // translationX to -260.
            if (xBeforeLayout != xAfterView || yBeforeLayout != yAfterlayout) {
              newView.setTranslationX(xBeforeLayout - newView.getX());
              newView.setTranslationY(yBeforeLayout - newView.getY());
              newView.animate().translationX(0).translationY(0);
            }
            positionAndSize[j] = true;
            child = newView;

            childPositions.put(newView, i);
            break;
          }
        }
        if (child == null) {

          // This item is new, so add it
          child = adapter.getView(i, null, this);
              addCell(child);
              layoutCell(child);
              childPositions.put(child, i);
              child.setOnKeyListener(keyListener);
              child.setClickable(true);
              // Ordinary taps reach performItemClick through onSingleTapUp; this listener reports
              // a click only when accessibility is enabled on API 26 or later.
              child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (LauncherUtils.atLeastApi26 && LauncherUtils.isAccessibilityEnabled(getContext())) {
                    if ((childPositions != null) && (adapter != null)) {
                      int position = childPositions.get(v);
                      long id = adapter.getItemId(position);
                      performItemClick(v, position, id);
                    }
                  }
                }
              });
        }
        LauncherItem launcherItem = ((ItemBase) adapter.getItem(i)).findItemById(itemId);
        // Type 5 items are widgets
        if (launcherItem.getItemType() == 5) {
          WidgetItem widgetItem = (WidgetItem) launcherItem;
          // The pixel bounds are span times cell size, passed as the same width and height twice:
          // a 2 by 1 widget with 260 by 300 cells gets 520 by 300. This is skipped before the
          // first measure, while the cell sizes are still 0.
          int widgetW = widgetItem.getSpanX();
          int widgetH = widgetItem.getSpanY();

          // Set the widget width and height in a pixel size
          if (cellWidth > 0 && cellHeight > 0) {
            widgetItem.setWidgetBounds(cellWidth * widgetW, cellHeight * widgetH, cellWidth * widgetW, cellHeight * widgetH);
          }
        }
      }
      // Remove any views that no longer exist in the data set
      if (prevCount > 0) {
        // Removal runs from the highest index down, so removing one child does not shift the
        // indices of old children still to be checked; the new children sit at prevCount and above
        // and are never visited.
        for (int i = prevCount - 1; i >= 0; i--) {
          if (!positionAndSize[i]) {
            View removing = getChildAt(i);
            if (removing != null) {
              Logger.debugMessage("Remove child at " + i + ", id is " + ((ItemBase) removing.getTag()).getId());
            }
            removeViewInLayout(removing);
            childPositions.remove(removing);
          }
        }
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Integer division drops the remainder. A width of 1083 with 20 px padding on each side and 4
    // columns gives 260 px cells, a measured width of 1080, and horizontalOffset (1083 - 1080 + 1)
    // / 2 = 2. The measured height is cells plus padding, not the parent's height.
    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    cellWidth = (parentWidth - getPaddingStart() - getPaddingEnd()) / columnCount;
    cellHeight = (parentHeight - getPaddingTop() - getPaddingBottom()) / rowCount;
    // A single-row grid scales its cell height by the icon layout scale from the preferences.
    if(rowCount == 1) {
      GridSize gs = LauncherPreferences.getInstance(LauncherApplication.getAppContext()).getIconLayout();
      cellHeight *= gs.getScale();
    }
    int width = cellWidth * columnCount + getPaddingStart() + getPaddingEnd();
    setMeasuredDimension(width, cellHeight * rowCount + getPaddingTop() + getPaddingBottom());
    horizontalOffset = (parentWidth - width + 1) / 2;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Claims ACTION_DOWN so that later events of the gesture come here when no child takes them.
    // DOWN is not fed to the detector again, because onInterceptTouchEvent already did that; other
    // events are fed to it and then passed to the default handling.
    boolean handled = event.getActionMasked() == MotionEvent.ACTION_DOWN;

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        if (pressedView != null && pressedView.isPressed()) {
          pressedView.setPressed(false);
          pressedView = null;
        }
        gestureDetector.onTouchEvent(event);
        break;

      default:
        gestureDetector.onTouchEvent(event);
        break;

    }

    return !handled ? super.onTouchEvent(event) : true;
  }

  @Override
  public boolean performLongClick() {
    // Counts as handled whenever a gesture listener is set, because onEmptyLongPress returns
    // nothing.
    boolean handled = false;

    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);

    final GestureListener listener = getOnGestureListener();
    if (listener != null) {
      listener.onEmptyLongPress();
      handled = true;
    }

    if (handled) {
      if (isHapticFeedbackEnabled()) {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      }
    }
    return handled;
  }

  @Override
  public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    // Requests from children are ignored so this view keeps receiving the touch events
    Logger.debugMessage("get disallowInterceptTouchEvent request from child, but ignore it.");
  }

  @Override
  public void setAdapter(Adapter adapter) {
    // Stops the old adapter from notifying this view and drops all children without a layout
    // request; the single requestLayout then rebuilds every cell from the new adapter in onLayout.
    if (this.adapter != null && adapterObserver != null) {
      this.adapter.unregisterDataSetObserver(adapterObserver);
    }

    this.adapter = adapter;

    if (this.adapter != null) {
      adapterObserver = new AdapterDataObserver();
      this.adapter.registerDataSetObserver(adapterObserver);
    }
    removeAllViewsInLayout();
    requestLayout();
  }

  /**
   * Cell coordinates and spans in whole cells. Every constructor here leaves all four at 0, so
   * they must be set for a view to get a non-zero size at its intended cell.
   */
  public static class GridLayoutParams extends ViewGroup.MarginLayoutParams {
    public int row;

    public int column;

    public int rowSpan;

    public int columnSpan;

    public GridLayoutParams() {
      super(WRAP_CONTENT, WRAP_CONTENT);
    }

    public GridLayoutParams(int w, int h) {
      super(w, h);
    }

    public GridLayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public GridLayoutParams(ViewGroup.LayoutParams source) {
      super(source);
    }
  }

  public interface GestureListener {

    boolean onEmptyFling(Context context, float velocityY);

    boolean onItemFling(AdapterView<?> parent, View view, int position, long id);

    void onEmptyLongPress();

    boolean onEmptyDoubleTap();
  }

  private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

    /**
     * Reports a double tap only over empty space.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
      View childView = findChildAt((int) event.getX(), (int) event.getY());
      if (childView == null) {
        final GestureListener listener = getOnGestureListener();
        if (listener != null) {
          return listener.onEmptyDoubleTap();
        }
      }
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // Only flings that are more vertical than horizontal are forwarded, and each one belongs to
      // the child under its starting point e1, not under the point where it ended.
      if (Math.abs(velocityY) > Math.abs(velocityX)) {
        final GestureListener listener = getOnGestureListener();
        if (listener != null) {
          View view = findChildAt((int) e1.getX(), (int) e1.getY());
          if (view != null && adapter != null) {
            int position = childPositions.get(view);
            if (listener.onItemFling(PositionalGridView.this, view, position, adapter.getItemId(position))) {
              return true;
            }
          } else if (view == null) {
            listener.onEmptyFling(getContext(), velocityY);
          }
        }
      }

      return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent event) {
      // A long press on a long-clickable cell goes to the item listener, and a cell that is not
      // long-clickable is ignored. Empty space, or any point when no adapter is set, triggers
      // performLongClick instead.
      View childView = findChildAt((int) event.getX(), (int) event.getY());
      if (childView != null && adapter != null) {
        if (childView.isLongClickable()) {
          int position = childPositions.get(childView);
          dispatchItemLongClick(childView, position, adapter.getItemId(position));

        }
      } else {
        // No item under the touch point
        performLongClick();
      }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {

      int posn;
      long id;
      View childView = findChildAt((int) event.getX(), (int) event.getY());
      if (childView != null && adapter != null) {

        posn = childPositions.get(childView);
        // The adapter item at the cell's stored position decides: widget cells fall through, and
        // other cells cancel any pending long press on the view and report an item click. Every
        // other tap, including one on empty space, still returns true.
        final LauncherItem launcherItem = (LauncherItem)adapter.getItem(posn);
        // Widgets (type 5) are not clicked here
        if (launcherItem.getItemType() != 5) {

          // Stop long press;
          childView.cancelLongPress();

          id = adapter.getItemId(posn);
          return performItemClick(childView, posn, id);
        }
      }
      return true;
    }
  }

  /**
   * Both callbacks only request a layout; onLayout then compares the adapter with the current
   * children by item id.
   */
  private class AdapterDataObserver extends DataSetObserver {

    @Override
    public void onChanged() {
      // Adapter contents changed, so request a new layout
      requestLayout();
      Logger.debugMessage("Adapter data changed, request layout");
    }

    @Override
    public void onInvalidated() {
      // Adapter is no longer valid, so request a new layout
      requestLayout();
    }
  }
}
