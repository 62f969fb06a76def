/*
 * Wraps a placed home-screen widget's host view in an editable frame with four edge handles, and
 * turns edge drags into changes of grid span and cell. A drag begins with hitTestHandles, which
 * picks the grabbed edges and records the frame's bounds. beginResize then posts the frame's
 * animated expansion, and repeated applyDrag calls move the frame in pixels while resizeWidget
 * snaps the change to whole cells, until commitResize places the result. The cell offsets kept
 * across these calls tie the pixel drag to the spans already applied, and LayoutManager moves or
 * restores other items when a new span overlaps them.
 */
package com.garrobex.blackberrylauncher;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrobex.blackberrylauncher.events.WidgetReport;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.AnimatorHelper;
import com.garrobex.common.LauncherApplication;

import java.util.ArrayList;
import java.util.HashSet;

public class ResizableWidgetFrame extends FrameLayout {

    /* State */
    private GridPanel container;
    private WidgetItem widgetItem;
    /**
     * Container size in pixels, used to keep a dragged edge inside the container and to measure
     * how far the expanded frame sticks out past it.
     */
    private int containerWidth, containerHeight;
    /**
     * Pixel size of one grid cell; drag distances are divided by these to get cell counts, and
     * spans are multiplied by them to report the widget size.
     */
    private int cellWidth, cellHeight;
    private AppWidgetHostView hostView;
    /**
     * Provider resize flags; hitTestHandles enables edges by bit tests, but handles are hidden and
     * faded by exact comparison, so RESIZE_BOTH shows all four.
     */
    private int resizeMode;
    /**
     * Minimum span in cells from LauncherUtils.getMinResizeWidgetCells; shrinking from any edge
     * stops at these values.
     */
    private int defaultWidth;
    private int defaultHeight;

    /* Properties and constants */
    final int animationDuration = 150;
    final int handleDp = 24;
    final float baseOffset = 0f;
    /**
     * A cell step is taken only once the drag passes more than half a cell beyond the cells
     * already applied.
     */
    final float snapThreshold = 0.5f;
    /**
     * Pixels by which the expanded frame would stick out above the container; hitTestHandles adds
     * this to the top touch band.
     */
    private int extraTop = 0;
    /**
     * Zero or negative: minus the pixels by which the frame would pass the container bottom, so
     * adding it to the bottom threshold makes the bottom band taller.
     */
    private int extraBottom = 0;

    /* Views */
    private ImageView leftHandle;
    private ImageView rightHandle;
    private ImageView topHandle;
    private ImageView bottomHandle;

    // Widget padding.
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    /* Touch hit target size, pixels */
    private int touchMargin;
    /**
     * Depth of the band inside each frame edge that counts as grabbing that edge.
     */
    private int touchZone; // touchMargin * 2

    /* Drag tracking state- only valid during drag */
    private int cellOffsetX, cellOffsetY;

    /**
     * Clamped pixel distance of the grabbed edges from where the drag began; clampDelta overwrites
     * it, so it is a total, not an increment.
     */
    private int dragDeltaX, dragDeltaY;
    /**
     * Cell offsets at beginResize, converted to pixels and held fixed for the drag, so
     * resizeWidget can compare the total drag with cellOffsetX/Y as those grow.
     */
    private int pixelOffsetX, pixelOffsetY;

    /* Manipulation state */
    private boolean resizingLeft, resizingRight, resizingTop, resizingBottom;
    /**
     * Frame size captured by hitTestHandles; applyDrag computes new sizes from these values, not
     * from the live size.
     */
    private int measuredWidth, measuredHeight;
    private int originLeft, originTop;

    /**
     * Per axis: -1 when the last applied step moved the left or top edge, 1 for right or bottom, 0
     * when that axis did not change.
     */
    int[] resizeDirection = new int[2];
    /**
     * Direction of the last preview step that changed the size; commit uses it in place of the
     * current direction.
     */
    int[] lastDirection = new int[2];

    int[] location = new int[2];

    /**
     * Reports a pixel size to the widget host in dp, the unit updateAppWidgetSize takes; each
     * value is divided by density and truncated, so 301 px at density 2 becomes 150 dp.
     */
    public static void setWidgetSizePx(
            AppWidgetHostView widgetHostView, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        DisplayMetrics displayMetrics = LauncherApplication.getInstance().getResources().getDisplayMetrics();
        widgetHostView.updateAppWidgetSize(null,
                (int) (minWidth / displayMetrics.density),
                (int) (minHeight / displayMetrics.density),
                (int) (maxWidth / displayMetrics.density),
                (int) (maxHeight / displayMetrics.density));
    }

    /**
     * Snaps the pixel drag to whole cells and applies it. Preview calls (commit false) return
     * early when no cell changes, and otherwise update span, cell and host size. The commit call
     * skips those returns, passes the item to LayoutManager.onItemDropped and reuses the last
     * preview direction.
     */
    private void resizeWidget(boolean commit) {

        int curCellWidth = cellWidth;
        int curCellHeight = cellHeight;

        int pixelDeltaX = dragDeltaX + pixelOffsetX;
        int pixelDeltaY = dragDeltaY + pixelOffsetY;

        // Dividing pixelOffsetX by the cell width gives the cell offset at beginResize, so
        // subtracting the current cellOffsetX leaves only the part of the drag not yet applied.
        // Example: cell width 100, offsets 0 and drag 160 give 1.6, which rounds to 2; once
        // cellOffsetX is 2, a drag of 170 gives -0.3 and changes nothing.
        float cellDeltaX = (pixelDeltaX * 1.0f / curCellWidth) - cellOffsetX;
        float cellDeltaY = (pixelDeltaY * 1.0f / curCellHeight) - cellOffsetY;

        int cellCountX = container.getColumns();
        int cellCountY = container.getRows();
        int cellDx = 0;
        int cellDy = 0;

        // Values of half a cell or less count as no change; beyond that Math.round picks the
        // nearest count, so 0.6 becomes 1 and -1.7 becomes -2.
        if (Math.abs(cellDeltaX) > snapThreshold) {
            cellDx = Math.round(cellDeltaX);
        }

        if (Math.abs(cellDeltaY) > snapThreshold) {
            cellDy = Math.round(cellDeltaY);
        }

        if (!commit && cellDx == 0 && cellDy == 0) {
            return;
        }

        int spanX = widgetItem.getSpanX();
        int spanY = widgetItem.getSpanY();
        int x = widgetItem.getCellX();
        int y = widgetItem.getCellY();

        int delX = 0;
        int delY = 0;

        // cell position shift applied when resizing from the left or top edge
        int actualX = 0;
        int actualY = 0;

        // For the left edge a negative cellDx means dragging outward. actualX is how far the cell
        // X moves: not past column 0, and not so far right that the span drops under the minimum.
        // The sign is then flipped so cellDx becomes the span growth. Example: x 3, span 2,
        // minimum 1 and cellDx -2 give actualX -2, growth 2 and delX -2.
        if (resizingLeft) {
            int delta = Math.max(-x, cellDx);
            actualX = Math.min((widgetItem.getSpanX() - defaultWidth), delta);
            cellDx = cellDx * -1;
            delta = Math.min(x, cellDx);
            delta = Math.max(-(widgetItem.getSpanX() - defaultWidth), delta);
            cellDx = delta;
            delX = -delta;
        } else if (resizingRight) {
            // Growth to the right stops at the last column, and shrinking stops at the minimum
            // width. Example: 4 columns, x 1, span 2, minimum 1 and cellDx 3 give min(1, 3) = 1,
            // so the span becomes 3.
            int delta = Math.min(cellCountX - (x + spanX), cellDx);
            delta = Math.max(-(widgetItem.getSpanX() - defaultWidth), delta);
            cellDx = delta;
            delX = cellDx;
        }

        // The top edge follows the same steps as the left edge, using rows, y and the minimum
        // height.
        if (resizingTop) {
            int delta = Math.max(-y, cellDy);
            actualY = Math.min((widgetItem.getSpanY() - defaultHeight), delta);

            cellDy = cellDy * -1;
            delta = Math.min(y, cellDy);
            delta = Math.max(-(widgetItem.getSpanY() - defaultHeight), delta);

            cellDy = delta;
            delY = -delta;
        } else if (resizingBottom) {
            int delta = Math.min(cellCountY - (y + spanY), cellDy);
            delta = Math.max(-(widgetItem.getSpanY() - defaultHeight), delta);
            cellDy = delta;
            delY = cellDy;
        }

        resizeDirection[0] = 0;
        resizeDirection[1] = 0;

        // Only grabbed axes change; a left or top drag also shifts the cell, while a right or
        // bottom drag keeps it.
        if (resizingLeft || resizingRight) {
            spanX += cellDx;
            x += actualX;
            if (delX != 0) {
                resizeDirection[0] = resizingLeft ? -1 : 1;
            }
        }

        if (resizingTop || resizingBottom) {
            spanY += cellDy;
            y += actualY;
            if (delY != 0) {
                resizeDirection[1] = resizingTop ? -1 : 1;
            }
        }

        // Clamping can cancel the step, for example at the grid edge or at the minimum span, so a
        // preview stops here.
        if (!commit) {
            if (delY == 0 && delX == 0) {
                return;
            }
        }

        // direction code handed to the layout manager when placing the item
        int direction = 0;
        // Commit takes the direction of the last preview step that changed the size, and first
        // passes the item at its stored cell to LayoutManager.onItemDropped.
        if (commit) {
            resizeDirection[0] = lastDirection[0];
            resizeDirection[1] = lastDirection[1];
            LayoutManager.getInstance().onItemDropped(container, container, widgetItem.getCellY(), widgetItem.getCellX(), widgetItem, 1);
        } else {
            lastDirection[0] = resizeDirection[0];
            lastDirection[1] = resizeDirection[1];
        }

        // Maps the direction to the code given to tryPlaceItem: 4 right, 3 left, 2 bottom, 1 top.
        // The vertical check runs second, so a step that changed both axes reports the vertical
        // code.
        if (resizeDirection[0] == 1) {
            direction = 4;
        } else if (resizeDirection[0] == -1) {
            direction = 3;
        }

        if (resizeDirection[1] == 1) {
            direction = 2;
        } else if (resizeDirection[1] == -1) {
            direction = 1;
        }

        // we got here only if either the width or height has changed...
        // check and see if we 1) don't intersect anything and 2) don't violate the min height/width

        HashSet<LauncherItem> intersected = container.getViewablesIn(x, y, spanX, spanY);
        // The item being resized is removed from the set, so only other items count as overlaps.
        if (intersected != null) {
            intersected.remove(widgetItem);  // we must ignore the item we're trying to resize...
        }

        // The current span and cell are kept so that a refused placement can be restored.
        int lastSpanX = widgetItem.getSpanX();
        int lastSpanY = widgetItem.getSpanY();
        int lastX = widgetItem.getCellX();
        int lastY = widgetItem.getCellY();
        boolean resize = true;
        // When the new area overlaps other items, the item takes the new span and cell first, and
        // tryPlaceItem decides whether it can stay by moving them; without an overlap the item
        // goes to the LayoutManager editor as it is.
        if (intersected != null && !intersected.isEmpty()) {
            widgetItem.setSpanX(spanX);
            widgetItem.setSpanY(spanY);
            widgetItem.setCell(x, y);
            resize = LayoutManager.getInstance().tryPlaceItem(container, widgetItem, y, x, direction, true, container);
        } else {
            LayoutManager.getInstance().getEditor().updateItem(widgetItem);
        }

        // On success the applied cells are added to the cell offsets, which the next call
        // subtracts from the drag. Previews then store the new span and cell, report the new size
        // to the host and pass the position to LayoutManager.undoMove.
        if (resize) {
            cellOffsetY += delY;
            cellOffsetX += delX;
            if (!commit) {
                widgetItem.setSpanX(spanX);
                widgetItem.setSpanY(spanY);
                widgetItem.setCell(x, y);
                updateWidgetSize(hostView, spanX, spanY);
                LayoutManager.getInstance().undoMove(container, widgetItem, y, x);
            }
        } else {
            widgetItem.setSpanX(lastSpanX);
            widgetItem.setSpanY(lastSpanY);
            widgetItem.setCell(lastX, lastY);
        }

        hostView.requestLayout();
    }

    public void commitResize() {
        resizeWidget(true);
        requestLayout();
    }

    /**
     * Reports the spans as a fixed pixel size with equal minimum and maximum; 3 by 2 cells of 120
     * by 150 px give 360 by 300 px.
     */
    public void updateWidgetSize(AppWidgetHostView view, int desiredSpanX, int desiredSpanY) {
        setWidgetSizePx(view, cellWidth * desiredSpanX, cellHeight * desiredSpanY,
                cellWidth * desiredSpanX, cellHeight * desiredSpanY);
    }

    /**
     * Fits the frame around the host view: touchMargin out on each side, pulled in by the widget's
     * default padding. It records how far that frame passes the container top or bottom and sends
     * a widget_resize report with the old and new bounds. It then either sets the layout params at
     * once (false) or animates size, position and handle alpha over animationDuration ms (true).
     */
    public void animateToSize(boolean reverse) {
        final DesktopLayout.WidgetLayoutParams params = (DesktopLayout.WidgetLayoutParams) getLayoutParams();
        // Example: a host 300 px wide with touchMargin 66 and padding of 8 on both sides gives 300
        // + 132 - 16 = 416.
        int endWidth = hostView.getWidth() + (touchMargin * 2) - paddingLeft - paddingRight;
        int endHeight = hostView.getHeight() + (touchMargin * 2) - paddingTop - paddingBottom;
        location[0] = hostView.getLeft();
        location[1] = hostView.getTop();
        int endX = location[0] - touchMargin + paddingLeft;
        int endY = location[1] - touchMargin + paddingTop;

        // check if the view actually fits the container
        if (endY < 0) {
            // the frame extends above the container, remember the overflow so the
            // top touch zone is shifted accordingly
            extraTop = -endY;
        } else {
            extraTop = 0;
        }

        // Example: endY 500, endHeight 420 and containerHeight 900 give extraBottom -20.
        if (endY + endHeight > containerHeight) {
            int extra = -((endY + endHeight) - containerHeight);

            extraBottom = extra;
        } else {
            extraBottom = 0;
        }

        ArrayList<WidgetReport.Extra> resizeKeyValues = new ArrayList<WidgetReport.Extra>();
        resizeKeyValues.add(new WidgetReport.Extra("size_from_x", Integer.toString(location[0])));
        resizeKeyValues.add(new WidgetReport.Extra("size_to_x", Integer.toString(endX)));
        resizeKeyValues.add(new WidgetReport.Extra("size_from_y", Integer.toString(location[1])));
        resizeKeyValues.add(new WidgetReport.Extra("size_to_y", Integer.toString(endY)));
        resizeKeyValues.add(new WidgetReport.Extra("size_from_width", Integer.toString(hostView.getWidth())));
        resizeKeyValues.add(new WidgetReport.Extra("size_to_width", Integer.toString(endWidth)));
        resizeKeyValues.add(new WidgetReport.Extra("size_from_height", Integer.toString(hostView.getHeight())));
        resizeKeyValues.add(new WidgetReport.Extra("size_to_height", Integer.toString(endHeight)));
        WidgetReport.send("widget_resize", widgetItem.getComponentName(), resizeKeyValues);

        if (!reverse) {
            params.width = endWidth;
            params.height = endHeight;
            params.posX = endX;
            params.posY = endY;
            leftHandle.setAlpha(1f);
            rightHandle.setAlpha(1f);
            topHandle.setAlpha(1f);
            bottomHandle.setAlpha(1f);
            requestLayout();
        } else {
            // AnimatorHelper animates the int fields of the layout params, and each frame calls
            // requestLayout so the new values take effect.
            ObjectAnimator anim = AnimatorHelper.animateValues(
                    params, this,
                    PropertyValuesHolder.ofInt("width", params.width, endWidth),
                    PropertyValuesHolder.ofInt("height", params.height, endHeight),
                    PropertyValuesHolder.ofInt("x", params.posX, endX),
                    PropertyValuesHolder.ofInt("y", params.posY, endY)
            );

            ObjectAnimator leftAlphaAnim = AnimatorHelper.animateProperty(leftHandle, "alpha", 1f);
            ObjectAnimator rightAlphaAnim = AnimatorHelper.animateProperty(rightHandle, "alpha", 1f);
            ObjectAnimator topAlphaAnim = AnimatorHelper.animateProperty(topHandle, "alpha", 1f);
            ObjectAnimator bottomAlphaAnim = AnimatorHelper.animateProperty(bottomHandle, "alpha", 1f);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    requestLayout();
                }
            });
            AnimatorSet set = AnimatorHelper.createTrackedSet();
            // Only the handles for the provider's resize axes fade in; any other mode, RESIZE_BOTH
            // included, fades in all four.
            if (resizeMode == AppWidgetProviderInfo.RESIZE_VERTICAL) {
                set.playTogether(anim, topAlphaAnim, bottomAlphaAnim);
            } else if (resizeMode == AppWidgetProviderInfo.RESIZE_HORIZONTAL) {
                set.playTogether(anim, leftAlphaAnim, rightAlphaAnim);
            } else {
                set.playTogether(anim, leftAlphaAnim, rightAlphaAnim, topAlphaAnim, bottomAlphaAnim);
            }
            set.setDuration(animationDuration);
            set.start();
        }

    }

    /**
     * Determines which edges of the frame are grabbed by a touch at the given point
     * and records the frame's current bounds for the drag.
     *
     * @param x touch x position within the frame
     * @param y touch y position within the frame
     * @return true if at least one resizable edge was hit
     */
    public boolean hitTestHandles(int x, int y) {
        final boolean horizontalEnabled = (resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0;
        final boolean verticalEnabled = (resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0;

        // Each edge takes a band touchZone deep, and the top and bottom bands move by extraTop and
        // extraBottom. A frame narrower than two bands can report left and right together; later
        // code then treats it as a left drag, because the left branches are checked first.
        resizingLeft = x < (touchZone) && horizontalEnabled;
        resizingRight = x > (getWidth() - touchZone) && horizontalEnabled;
        resizingTop = y < (touchZone + extraTop) && verticalEnabled;
        resizingBottom = y > (getHeight() - touchZone + extraBottom) && verticalEnabled;
        boolean manipulated = (resizingLeft || resizingRight || resizingTop || resizingBottom);

        // These bounds stay fixed for the drag; clampDelta and applyDrag measure from them.
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        originLeft = getLeft();
        originTop = getTop();

        // Only the grabbed edges keep a visible handle; a miss leaves the handles unchanged.
        if (manipulated) {
            leftHandle.setAlpha(resizingLeft ? 1f : 0f);
            rightHandle.setAlpha(resizingRight ? 1f : 0f);
            topHandle.setAlpha(resizingTop ? 1f : 0f);
            bottomHandle.setAlpha(resizingBottom ? 1f : 0f);
        }

        return manipulated;
    }

    /**
     * Takes the host view from the widget item, so the item must already have one with provider
     * info; the cell size given here drives both the minimum span and every pixel-to-cell
     * conversion.
     */
    public ResizableWidgetFrame(Context context, GridPanel container, WidgetItem widgetItem,
                                int containerWidth, int containerHeight, int cellWidth, int cellHeight) {
        super(context);

        this.container = container;
        this.widgetItem = widgetItem;
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;

        this.hostView = widgetItem.getHostView();
        this.resizeMode = hostView.getAppWidgetInfo().resizeMode;

        final AppWidgetProviderInfo info = hostView.getAppWidgetInfo();
        final int[] result = LauncherUtils.getMinResizeWidgetCells(context, info, cellWidth, cellHeight);
        defaultWidth = result[0];
        defaultHeight = result[1];

        setBackgroundResource(R.drawable.widget_resize_frame_holo);
        setPadding(0, 0, 0, 0);

        leftHandle = new ImageView(context);
        leftHandle.setImageResource(R.drawable.widget_resize_handle_left);
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL
        );
        addView(leftHandle, leftParams);

        rightHandle = new ImageView(context);
        rightHandle.setImageResource(R.drawable.widget_resize_handle_right);
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL
        );
        addView(rightHandle, rightParams);

        topHandle = new ImageView(context);
        topHandle.setImageResource(R.drawable.widget_resize_handle_top);
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP
        );
        addView(topHandle, topParams);

        bottomHandle = new ImageView(context);
        bottomHandle.setImageResource(R.drawable.widget_resize_handle_bottom);
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM
        );
        addView(bottomHandle, bottomParams);

        // Default padding the platform applies around this provider's widget; animateToSize
        // subtracts it so the frame hugs the visible content.
        Rect defaultPadding = AppWidgetHostView.getDefaultPaddingForWidget(
                context, info.provider, null);

        paddingLeft = defaultPadding.left;
        paddingTop = defaultPadding.top;
        paddingRight = defaultPadding.right;
        paddingBottom = defaultPadding.bottom;

        if (resizeMode == AppWidgetProviderInfo.RESIZE_HORIZONTAL) {
            topHandle.setVisibility(View.GONE);
            bottomHandle.setVisibility(View.GONE);
        } else if (resizeMode == AppWidgetProviderInfo.RESIZE_VERTICAL) {
            leftHandle.setVisibility(View.GONE);
            rightHandle.setVisibility(View.GONE);
        }

        float density = context.getResources().getDisplayMetrics().density;
        // Rounded up to whole pixels; at density 2.75, 24 dp gives 66 px and a 132 px touch zone.
        touchMargin = (int) Math.ceil(handleDp * density);
        touchZone = touchMargin * 2;
    }

    /**
     * Starts a drag after hitTestHandles. Cell offsets carried over from earlier drags become
     * pixels, so resizeWidget measures this drag against them, and the drag delta restarts from
     * zero.
     */
    public void beginResize() {
        // convert the accumulated cell offsets to pixels
        pixelOffsetX = cellOffsetX * cellWidth;
        pixelOffsetY = cellOffsetY * cellHeight;

        dragDeltaX = 0;
        dragDeltaY = 0;

        // Posted, so the frame expands to the handle layout on a later UI pass rather than inside
        // the caller.
        post(new Runnable() {
            @Override
            public void run() {
                animateToSize(true);
            }
        });
    }

    /**
     * Clamps the drag delta to the container bounds and to the minimum frame size.
     *
     * @param deltaX horizontal drag distance in pixels
     * @param deltaY vertical drag distance in pixels
     */
    public void clampDelta(int deltaX, int deltaY) {
        // A left or top edge can move out to the container edge, and in until the frame is two
        // touch zones wide. Example: originLeft 50, width 400 and touchZone 132 allow -50 to 136.
        if (resizingLeft) {
            dragDeltaX = Math.max(-originLeft, deltaX);
            dragDeltaX = Math.min(measuredWidth - (2 * touchZone), dragDeltaX);
        } else if (resizingRight) {
            // A right or bottom edge can grow to the container edge and shrink to the same
            // two-zone minimum.
            dragDeltaX = Math.min(containerWidth - (originLeft + measuredWidth), deltaX);
            dragDeltaX = Math.max(-measuredWidth + (2 * touchZone), dragDeltaX);
        }

        if (resizingTop) {
            dragDeltaY = Math.max(-originTop, deltaY);
            dragDeltaY = Math.min(measuredHeight - (2 * touchZone), dragDeltaY);
        } else if (resizingBottom) {
            dragDeltaY = Math.min(containerHeight - (originTop + measuredHeight), deltaY);
            dragDeltaY = Math.max(-measuredHeight + (2 * touchZone), dragDeltaY);
        }

    }

    /**
     * Handles one drag move. The values are the offset since the drag began, clamped and then
     * applied to the layout params; a left or top drag moves the position and changes the size by
     * the opposite amount, so the far edge stays put. resizeWidget(false) then turns the drag into
     * cell changes.
     */
    public void applyDrag(int incrementX, int incrementY) {
        clampDelta(incrementX, incrementY);

        DesktopLayout.WidgetLayoutParams params = (DesktopLayout.WidgetLayoutParams) getLayoutParams();

        if (resizingLeft) {
            params.posX = originLeft + dragDeltaX;
            params.width = measuredWidth - dragDeltaX;
        } else if (resizingRight) {
            params.width = measuredWidth + dragDeltaX;
        }

        if (resizingTop) {
            params.posY = originTop + dragDeltaY;
            params.height = measuredHeight - dragDeltaY;
        } else if (resizingBottom) {
            params.height = measuredHeight + dragDeltaY;
        }

        resizeWidget(false);
        requestLayout();
    }

    public AppWidgetHostView getWidgetView() {
        return hostView;
    }

}
