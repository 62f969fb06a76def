/*
 * Decides where a dragged launcher item would land on one grid panel, and drives the preview,
 * highlight, announcement and model updates for that landing spot. onDragStateChanged receives
 * each drag event and calls handleDragMove, which scores cells through findDropCell (or
 * updateTargetCell inside a folder). The result is stored in dropColumn, dropRow and bestDistance,
 * and later events read those fields through hasDropTarget. bestDistance doubles as the priority
 * reported by getPriority, with Integer.MAX_VALUE, Integer.MAX_VALUE - 1 and -2 used as sentinel
 * states. Inside a folder, changes go to a private editor that is rolled back on cancel or
 * prepended to the shared LayoutManager editor on drop; elsewhere the shared editor and
 * LayoutManager moves are used directly.
 */
package com.garrobex.blackberrylauncher;

import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.VelocityTracker;
import android.view.View;

import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.LauncherItemAdapter;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;

public class DragDropHandler implements DragController.DropTarget
{
    private PositionalGridView gridView;
    /**
     * Used only by getIconRect, which builds a holder from it and measures that holder's hit rect
     * to get an item's icon bounds.
     */
    private ViewableAdapter.ViewableFactory iconPositioner;
    /**
     * Distance from the drag point to the chosen cell's span centre, or a sentinel:
     * Integer.MAX_VALUE after a reset, Integer.MAX_VALUE - 1 while the point is over this grid
     * with no scored cell yet, and -2 inside a folder once a move over the grid has been handled.
     */
    private int bestDistance;
    /**
     * Current target cell; both dropColumn and dropRow hold invalidCell when there is none.
     */
    private int dropColumn;
    private int dropRow;
    /**
     * Sentinel for no cell, used by dropColumn, dropRow and the fallback search in findDropCell.
     */
    private int invalidCell = -1;
    /**
     * Offset of the drag image within a cell, computed once per hover by getPreviewBounds and
     * cleared at drag end outside folders.
     */
    private Rect hoverRect;
    /**
     * Occupied item under the drop cell that currently shows the hover animation; it is compared
     * by reference to detect moving onto a different icon.
     */
    private LauncherItem hoverItem;
    /**
     * Set when the drop cell was chosen by updateTargetCell or by the fallback in findDropCell, so
     * the move event reacts even when the cell coordinates match the previous ones; resetDragState
     * clears it.
     */
    private boolean moved;
    /**
     * Scratch rect reused by several helpers; its contents are only meaningful right after the
     * call that filled it.
     */
    private Rect tempRect = new Rect();
    /**
     * Folder-only editor; it stays null outside folders, and every use of it sits inside an
     * openFolder != null branch.
     */
    private ItemModelEditor folderController;
    private FolderItem openFolder;
    private GridPanel gridModel;
    /**
     * True from the active-over-this-grid event until end or cancel; it gates move handling,
     * dropping and the nearest-cell fallback in findDropCell.
     */
    private boolean dragActive;
    /**
     * An occupied cell only counts as a target within this fraction of the cell width, e.g. 0.45 *
     * 200 px cells = 90 px from the span centre.
     */
    private static double hitRadiusFactor = .45;
    /**
     * Returned by getColorFilter; resetDragState sets it to null.
     */
    private ColorFilter highlightFilter;
    private ColorFilter deleteFilter;

    /**
     * Both folder fields are set only when the model reports it is inside a folder, and openFolder
     * then selects the folder code paths throughout.
     */
    public DragDropHandler(PositionalGridView view, GridPanel model, ViewableAdapter.ViewableFactory positioner)
    {
        gridView = view;
        iconPositioner = positioner;
        gridModel = model;

        // if in a folder, start an editor for the folder
        if (gridModel.isInFolder())
        {
            openFolder = (FolderItem) gridModel.getFolder();
            folderController = LayoutManager.getInstance().createEditor();
        }

        deleteFilter = new PorterDuffColorFilter(gridView.getResources().getColor(R.color.delete_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returns the screen-space rect where pending's icon would be drawn at its current cell. The
     * icon rect from getIconRect is grid-local, is optionally shrunk into ignore's icon rect by
     * fitInside, and is then shifted by the grid's on-screen origin. Callers set the item's cell
     * first, as placeOnEmptyCell and showFolderDropPreview do.
     */
    private Rect getDropBounds(LauncherItem pending, LauncherItem ignore)
    {
        Rect dropRect = getIconRect(pending);
        if (ignore != null)
        {
            Rect bounds = getIconRect(ignore);

            fitInside(dropRect, bounds);
        }

        gridView.getGlobalVisibleRect(tempRect);

        dropRect.offset(tempRect.left, tempRect.top);

        return dropRect;
    }

    private void setBestDistance(int distance)
    {
        bestDistance = distance;
    }

    /**
     * Turns screen point (x, y) into grid-local coordinates held in rect.left and rect.top; the
     * arguments are evaluated while rect still holds the grid's visible screen rect. Example: with
     * the grid visible from (0, 300), point (150, 500) gives left 150 and top 200.
     */
    private void positionRectAt(int x, int y, Rect rect)
    {
        gridView.getGlobalVisibleRect(rect);
        rect.offsetTo(x - rect.left, y - rect.top);
    }

    private void setHighlightFilter(ColorFilter filter)
    {
        highlightFilter = filter;
    }

    /**
     * Scales dropRect uniformly to the largest size that fits in bounds and centres it there.
     * Example: dropRect 100x50 and bounds (0,0,80,80) give factor min(0.8, 1.6) = 0.8, size 80x40,
     * and result (0,20,80,60).
     */
    private void fitInside(Rect dropRect, Rect bounds)
    {
        float scaleFactor = Math.min((float) bounds.width() / dropRect.width(), (float) bounds.height() / dropRect.height());
        int sizeW = (int) (dropRect.width() * scaleFactor);
        int sizeH = (int) (dropRect.height() * scaleFactor);
        int x1 = bounds.left + (bounds.width() - sizeW) / 2;
        int y1 = bounds.top + (bounds.height() - sizeH) / 2;
        int x2 = x1 + sizeW;
        int y2 = y1 + sizeH;

        dropRect.set(x1, y1, x2, y2);
    }

    /**
     * Plays the hover-show animation on hitItem's on-screen view by wrapping that view in a new
     * holder; nothing happens if the item is null or has no view.
     */
    private void highlightIcon(LauncherItem hitItem)
    {
        if (hitItem != null)
        {
            View hitView = gridView.findViewForItem(hitItem);
            if (hitView != null)
            {
                ((LauncherItemAdapter) gridView.getAdapter()).getViewFactory().createViewHolder(hitView, null, hitItem.getItemType()).animateHoverShow();
            }
        }
    }

    @Override
    public void onDragStateChanged(int eventType, DragSession dragSession)
    {
        // Pending sessions are ignored entirely, so no state changes until the session stops being
        // pending.
        if (dragSession.isPending())
        {
            return;
        }

        final LauncherItem draggedItem = dragSession.getItem();

        switch (eventType)
        {
            case 0: // drag started
                // Only the grid the item was dragged from records where it started. In a folder
                // the source view is hidden and the folder change set is emptied. Elsewhere the
                // start position goes into the shared editor.
                if (gridModel == dragSession.getOriginPanel())
                {
                    if (openFolder != null)
                    {
                        View view = gridView.findViewForItem(draggedItem);
                        if (view != null)
                        {
                            view.setVisibility(View.INVISIBLE);
                        }

                        folderController.clearChanges();
                    }
                    else
                    {
                        LayoutManager.getInstance().getEditor().dropItem(draggedItem, gridModel);
                    }
                }
                // Computes the first drop cell so that hasDropTarget and getPriority have a value
                // before any move event.
                handleDragMove(dragSession);
                break;
            case 4: // drag moved
                // Remember the previous cell, because handleDragMove overwrites both fields and
                // the test below compares against them.
                int oldColumn = dropColumn;
                int oldRow = dropRow;
                handleDragMove(dragSession);

                // if the drop spot didn't move, we're done
                if (!dragActive || dropColumn == oldColumn && dropRow == oldRow && !moved)
                {
                    break;
                }

                // inside a folder, move the item to its new index
                if (openFolder != null)
                {
                    // The folder is only reordered when the item fits at the target cell and that
                    // cell differs from the previous one.
                    if (isCellAvailable(dropColumn, dropRow, dragSession.getItem()))
                    {
                        if (dropColumn != oldColumn || dropRow != oldRow)
                        {
                            int columns = FolderItem.columnCountFor(openFolder.countItems());
                            // Folder positions are a row-major index: with 3 columns, row 1 column
                            // 2 gives index 5.
                            int addIndex = dropRow * columns + dropColumn;

                            // This grid is passed as both source and target panel because the item
                            // is moving within the open folder.
                            folderController.addItem(draggedItem, openFolder, gridModel, gridModel, addIndex);
                        }
                    }
                    break;
                }

                // Outside folders, the hover target is the item occupying the drop cell, or null
                // for an empty cell.
                LauncherItem hitItem = gridModel.getViewableAt(dropColumn, dropRow);

                // drop sport has moved, and is over a different icon
                if (hitItem != hoverItem)
                {
                    unhighlightIcon(hoverItem);
                    hoverItem = hitItem;
                    highlightIcon(hoverItem);

                    if (gridView != null && hoverItem != null)
                    {
                        Resources resources = gridView.getResources();
                        String itemDesc = LauncherUtils.getItemDescription(hoverItem);

                        // Item type 4 is announced as a folder, matching the FolderItem cast in
                        // showFolderDropPreview.
                        if (hoverItem.getItemType() == 4)
                        {
                            gridView.announceForAccessibility(resources.getString(R.string.a11y_announcement_hover_over_folder, itemDesc));
                        }
                        else
                        {
                            gridView.announceForAccessibility(resources.getString(R.string.a11y_announcement_hover_over, itemDesc));
                        }
                    }
                }

                // drop spot is not on top of an icon
                if (hoverItem == null && hasDropTarget())
                {
                    // Draws the drag bitmap at the empty cell, using hoverRect as its offset
                    // inside the cell.
                    gridView.showImage(dragSession.getBitmap(), dropColumn, dropRow, hoverRect);
                }
                else
                {
                    gridView.finishPendingAnimation();
                }
                break;
            case 1: // drag ended
                // Clearing dragActive and the drop cell stops later move and drop events from
                // acting until the grid becomes active again.
                dragActive = false;
                resetDragState();
                // Inside a folder, the view hidden at start or on entry is shown again; elsewhere
                // the hover highlight and the preview rect are cleared.
                if (openFolder != null)
                {
                    View view = gridView.findViewForItem(draggedItem);
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    gridView.finishPendingAnimation();
                    unhighlightIcon(hoverItem);

                    hoverRect = null;
                    hoverItem = null;
                }
                break;
            case 2: // drag is active over this grid
            {
                dragActive = true;
                // A value still at MAX_VALUE - 1 means the point was over this grid but no cell
                // scored. Recomputing now that dragActive is true lets findDropCell use its
                // nearest-occupied fallback, which requires dragActive.
                if (bestDistance == Integer.MAX_VALUE - 1)
                {
                    handleDragMove(dragSession);
                }

                if (openFolder == null)
                {
                    if (hoverRect == null)
                    {
                        hoverRect = getPreviewBounds(dragSession, draggedItem);
                    }
                    // With no target nothing is shown; otherwise the cell is either previewed as
                    // empty or its occupant is highlighted.
                    if (!hasDropTarget())
                    {
                        break;
                    }
                    hoverItem = gridModel.getViewableAt(dropColumn, dropRow);
                    if (hoverItem == null)
                    {
                        gridView.showImage(dragSession.getBitmap(), dropColumn, dropRow, hoverRect);
                        break;
                    }
                    highlightIcon(hoverItem);
                    break;
                }

                // the item comes from another panel, add it to the open folder
                if (gridModel != dragSession.getOriginPanel())
                {
                    int columns = FolderItem.columnCountFor(openFolder.countItems());
                    int addIndex = dropRow * columns + dropColumn;

                    folderController.addItem(draggedItem, openFolder, dragSession.getOriginPanel(), gridModel, addIndex);
                    // The folder is rearranged right after the add so that its layout includes the
                    // new item.
                    folderController.rearrangeFolder(openFolder, false);
                }
                // Hiding is posted to the view's queue, so the lookup runs after this event has
                // been handled and the grid has had a chance to create the view for an item just
                // added.
                gridView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        View view = gridView.findViewForItem(draggedItem);
                        if (view != null)
                        {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                break;
            }
            case 3: // drag cancelled
                dragActive = false;
                if (openFolder != null)
                {
                    // Undoes the changes held by the folder editor, which the start event empties
                    // when the drag begins in this folder.
                    folderController.rollback();
                }
                else
                {
                    // Outside folders the start position was already recorded, so only the pending
                    // moves are rolled back.
                    LayoutManager.getInstance().rollbackPendingMoves();
                    gridView.finishPendingAnimation();
                    unhighlightIcon(hoverItem);
                }
                break;
            case 6: // item dropped
                // A drop is handled only while the grid is active and a cell was found; otherwise
                // this event leaves the session untouched.
                if (dragActive && hasDropTarget())
                {
                    gridView.finishPendingAnimation();

                    if (openFolder != null)
                    {
                        // The folder's whole change set becomes one entry in the shared editor.
                        LayoutManager.getInstance().getEditor().prependChanges(folderController.getChangeSet());
                        // Inside a folder, the item is placed at the tracked cell with the
                        // empty-cell animation.
                        placeOnEmptyCell(dragSession, draggedItem);
                    }
                    else if (hoverItem == null)
                    {
                        // An empty cell is only claimed here once the session is no longer
                        // dragging.
                        if (!dragSession.isDragging())
                        {
                            placeOnEmptyCell(dragSession, draggedItem);
                        }
                    }
                    else
                    {
                        // Dropping onto an occupied cell plays the press animation on the
                        // occupant. A folder preview is then shown only for dragged types 0, 995
                        // and 997 landing on a type 0 or type 4 item; other combinations set no
                        // drag info here.
                        settleIcon(hoverItem);

                        switch (draggedItem.getItemType())
                        {
                            case 0:
                            case 995:
                            case 997:
                                switch (hoverItem.getItemType())
                                {
                                    case 0:
                                        showFolderDropPreview(dragSession, draggedItem, hoverItem);
                                        break;
                                    case 4:
                                        showFolderDropPreview(dragSession, draggedItem, hoverItem);
                                        break;
                                }
                                break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Recomputes the drop cell from the dragged image's centre. State is reset first, so each
     * early return (grid hidden, or point outside the folder grid) leaves no target. Outside a
     * folder, a changed cell is passed to LayoutManager.undoMove with the row before the column.
     */
    private void handleDragMove(DragSession dragSession)
    {
        int oldRow = dropRow;
        int oldColumn = dropColumn;

        resetDragState();

        if (!isGridShown())
        {
            return;
        }

        // The drag point is the dragged image's centre.
        boolean pointOff = !containsPoint(dragSession.getImageCenterX(), dragSession.getImageCenterY());
        if (openFolder != null && pointOff)
        {
            // folder editor is not in the drop zone
            return;
        }

        if (!pointOff)
        {
            // the drag point is over this grid
            setBestDistance(Integer.MAX_VALUE - 1);
        }

        LauncherItem draggedItem = dragSession.getItem();

        if (openFolder != null)
        {
            // keep track of the cell that the item is currently hovering over
            updateTargetCell(draggedItem, dragSession.getImageCenterX(), dragSession.getImageCenterY());
            // In a folder, -2 passes the distance check in hasDropTarget, so a target exists only
            // when updateTargetCell stored a cell.
            setBestDistance(-2);
            return;
        }

        // If the point is off this grid outside a folder, bestDistance stays Integer.MAX_VALUE, so
        // any valid cell still beats it.
        findDropCell(dragSession, draggedItem, dragSession.getImageCenterX(), dragSession.getImageCenterY());

        if (oldColumn != dropColumn || oldRow != dropRow)
        {
            LayoutManager.getInstance().undoMove(gridModel, dragSession.getItem(), dropRow, dropColumn);
        }
    }

    /**
     * right and bottom are the screen coordinates of the image centre. Every cell where the item's
     * span fits is scored by the distance from the point to the centre of the span anchored there.
     * Valid cells compete against bestDistance for the drop cell, while fitting but invalid cells
     * are tracked as a nearest fallback that may be claimed through LayoutManager.tryPlaceItem.
     */
    private void findDropCell(DragSession dragSession, LauncherItem draggedItem, int right, int bottom)
    {
        positionRectAt(right, bottom, tempRect);
        int width = draggedItem.getSpanX();
        int height = draggedItem.getSpanY();
        int cellW = gridView.getCellWidth();
        int cellH = gridView.getCellHeight();
        int numColumns = gridView.getColumnCount();
        int numRows = gridView.getRowCount();
        int bestCol = invalidCell;
        int bestRow = invalidCell;
        int nearestDistance = Integer.MAX_VALUE;

        for (int col = 0; col < numColumns; col++)
        {
            for (int row = 0; row < numRows; row++)
            {
                if (isCellAvailable(col, row, draggedItem))
                {
                    // Centre of the whole span, not just the anchor cell: with 100x120 cells and a
                    // 2x1 span at column 1, row 0, the centre is (200, 60). A local point at (230,
                    // 100) then scores hypot(30, 40) = 50.
                    int centerX = col * cellW + cellW * width / 2;
                    int centerY = row * cellH + cellH * height / 2;
                    int distance = (int) Math.hypot(centerX - tempRect.left, centerY - tempRect.top);
                    if (isValidDropCell(distance, col, row, draggedItem))
                    {
                        if (distance < bestDistance)
                        {
                            setDropCell(col, row);
                            setBestDistance(distance);
                        }
                    }
                    else
                    {
                        if (distance < nearestDistance)
                        {
                            nearestDistance = distance;
                            bestCol = col;
                            bestRow = row;
                        }
                    }
                }
            }
        }

        /**
         * Abort the move if we're on top of an invalid position in the grid.
         */
        int dropCol = gridView.getColumnAt(tempRect.left);
        // This local dropRow shadows the field, which is why the field is written as this.dropRow
        // further down.
        int dropRow = gridView.getRowAt(tempRect.top);
        if (dropCol < 0 || dropCol >= numColumns || dropRow < 0 || dropRow >= numRows)
        {
            return;
        }

        VelocityTracker tracker = dragSession.getVelocityTracker();
        // A unit of 1 ms makes the velocities pixels per millisecond, so 0.007 px/ms equals 7
        // px/s.
        tracker.computeCurrentVelocity(1);
        float velX = tracker.getXVelocity();
        float velY = tracker.getYVelocity();
        // The fallback is skipped only while the drag moves in both axes at once; fast motion
        // along a single axis does not stop it.
        if (Math.abs(velX) > 0.007 && Math.abs(velY) >= 0.007)
        {
            return;
        }

        // The fallback wins only when the nearest fitting but invalid cell is strictly closer than
        // the best valid one. Inside a folder it is accepted directly; elsewhere tryPlaceItem must
        // succeed, and it receives the fling direction and the origin panel.
        if (nearestDistance < bestDistance && dragActive)
        {
            if (gridModel.isInFolder() || LayoutManager.getInstance().tryPlaceItem(gridModel, draggedItem, bestRow, bestCol, dragSession.computeFlingDirection(), false, dragSession.getOriginPanel()))
            {
                setDropCell(bestCol, bestRow);
                setBestDistance(nearestDistance);

                // setDropCell has just stored bestCol and bestRow, so this test holds and moved is
                // set after each successful fallback placement.
                if (dropColumn == bestCol && this.dropRow == bestRow)
                {
                    moved = true;
                }
            }
        }
    }

    /**
     * Folder version of the cell search: it takes the cell directly under the point with no
     * distance scoring and keeps it only if the item fits there. Otherwise the reset cell remains,
     * which means no target.
     */
    private void updateTargetCell(LauncherItem draggedItem, int right, int bottom)
    {
        int currentRow;
        int currentCol;
        positionRectAt(right, bottom, tempRect);

        currentRow = gridView.getRowAt(tempRect.top);
        currentCol = gridView.getColumnAt(tempRect.left);
        if (isCellAvailable(currentCol, currentRow, draggedItem))
        {
            setDropCell(currentCol, currentRow);
            moved = true;
        }
    }

    /**
     * When it returns true, tempRect also holds the grid's visible screen rect.
     */
    private boolean isGridShown()
    {
        return gridView != null && gridView.isShown() && gridView.getGlobalVisibleRect(tempRect);
    }

    /**
     * x and y are screen coordinates, tested against the grid's visible screen rect.
     */
    private boolean containsPoint(int x, int y)
    {
        if (openFolder != null)
        {
            gridView.getGlobalVisibleRect(tempRect);
        }
        return gridView != null && gridView.isShown() && gridView.getGlobalVisibleRect(tempRect) && tempRect.contains(x, y);
    }

    /**
     * Decides whether pending may be dropped anchored at (column, row); distance runs from the
     * drag point to the centre of the span anchored there.
     */
    private boolean isValidDropCell(int distance, int column, int row, LauncherItem pending)
    {
        // the dock doesn't accept these item types
        if (((PanelCollection) gridModel.getParent()).getScreenType() == ContainerType.DOCK &&
                (pending.getItemType() == 5 || pending.getItemType() == 998))
        {
            return false;
        }

        // check for empty space
        if (!gridModel.isRegionOccupied(column, row, pending.getSpanX(), pending.getSpanY()))
        {
            return true;
        }

        // inside a folder, an occupied cell is only valid if it holds the item itself
        if (openFolder != null)
        {
            // So an item can stay on, or return to, its own cell, but it never lands on another
            // folder entry.
            return gridModel.getViewableAt(column, row) == pending;
        }

        switch (pending.getItemType())
        {
            case 0:
            case 997:
            case 995:
                // The region can be occupied while nothing sits at the anchor cell itself; that
                // case counts as valid.
                LauncherItem hitItem = gridModel.getViewableAt(column, row);
                if (hitItem == null)
                {
                    return true;
                }

                // hit radius for folder creation and item drop - must be within [hitRadiusFactor] * cellSize to be a valid drop target
                if (distance > hitRadiusFactor * gridView.getCellWidth())
                {
                    return false;
                }

                // if the spot is occupied there's only two swap cases
                return (hitItem.getItemType() == 0 || hitItem.getItemType() == 4);
            case 4:
                // A folder cannot be dropped onto an occupied cell, and any type not listed falls
                // through to false.
                return false;
        }
        return false;
    }

    private boolean isCellAvailable(int currentCol, int currentRow, LauncherItem pending)
    {
        // Whether the span fits is decided entirely by the grid model.
        return gridModel.canFit(currentCol, currentRow, pending.getSpanX(), pending.getSpanY());
    }

    /**
     * Returns the drag image's rect relative to the top-left of its anchor cell, used as the
     * offset for showImage.
     */
    private Rect getPreviewBounds(DragSession dragSession, LauncherItem dragItem)
    {
        Rect pendingRect = new Rect();
        if (dragItem.getItemType() == 998)
        {
            // scale the drag bitmap to fit the item's cell span
            pendingRect.set(0, 0, dragSession.getBitmap().getWidth(), dragSession.getBitmap().getHeight());
            fitInside(pendingRect, new Rect(0, 0, dragItem.getSpanX() * gridView.getCellWidth(), dragItem.getSpanY() * gridView.getCellHeight()));
        }
        else
        {
            pendingRect = getIconRect(dragItem);
            // convert rect to top-left corner offset
            pendingRect.offset(-(dragItem.getCellX() * gridView.getCellWidth()), -(dragItem.getCellY() * gridView.getCellHeight()));
        }
        return pendingRect;
    }

    private void setDropCell(int bestCol, int bestRow)
    {
        dropColumn = bestCol;
        dropRow = bestRow;
    }

    /**
     * Commits the item to the drop cell and gives the session this grid, the icon's screen bounds
     * there and the empty-cell animator. The announcement uses 1-based positions, so column 0, row
     * 2 is read as 1 and 3, and it is skipped when the item has no description.
     */
    private void placeOnEmptyCell(DragSession dragSession, LauncherItem item)
    {
        item.setCell(dropColumn, dropRow);

        dragSession.setDragInfo(gridModel, getDropBounds(item, null), R.animator.drag_drop_on_empty, 1);

        Resources resources = gridView.getResources();
        String itemDesc = LauncherUtils.getItemDescription(item);

        if (itemDesc != null)
        {
            gridView.announceForAccessibility(resources.getString(R.string.a11y_announcement_icon_placed, itemDesc, (dropColumn + 1), (dropRow + 1)));
        }
    }

    /**
     * Stores the drop cell in pendingItem, then shrinks its screen rect into a 40% thumbnail
     * placed in a quadrant of the hit item. It goes top-right when a folder is made from a plain
     * icon, and bottom-left or bottom-right when a folder's first panel holds 2 or 3 items. Every
     * other case keeps the full icon rect with the plain folder animator.
     */
    private void showFolderDropPreview(DragSession dragSession, LauncherItem pendingItem, LauncherItem hitItem)
    {
        pendingItem.setCell(dropColumn, dropRow);

        Rect resultRect = getDropBounds(pendingItem, null);
        int animatorId = R.animator.drag_drop_on_folder;

        int left = resultRect.left;
        int top = resultRect.top;
        int smallW = (int) (resultRect.width() * .4f);
        int smallH = (int) (resultRect.height() * .4f);
        // Margins: a 100x100 rect gives a 40x40 thumbnail and dx = (100 - 80) / 4 = 5, so
        // top-right spans (55, 5) to (95, 45) relative to the rect.
        int dx = (resultRect.width() - 2 * smallW) / 4;
        int dy = (resultRect.height() - 2 * smallH) / 4;
        Resources resources = gridView.getResources();
        String dragItemDesc = LauncherUtils.getItemDescription(pendingItem);


        switch (hitItem.getItemType())
        {
            case 0:
                // position at top right
                left += resultRect.width() - dx - smallW;
                top += dy;
                resultRect.set(left, top, left + smallW, top + smallH);
                animatorId = R.animator.drag_drop_on_folder_position;

                String hitItemDesc = LauncherUtils.getItemDescription(hitItem);
                gridView.announceForAccessibility(resources.getString(R.string.a11y_announcement_create_folder, dragItemDesc, hitItemDesc));

                break;
            case 4:
                FolderItem folderItem = (FolderItem) hitItem;
                PanelCollection folderContents = folderItem.getContents();

                // The add-to-folder announcement is only made when the folder has at least one
                // panel.
                if (folderContents != null && folderContents.getChildCount() > 0)
                {
                    int children = folderContents.getPanel(0).getChildCount();
                    switch (children)
                    {
                        case 0:
                        case 1:
                        default:
                            break;
                        case 2:
                            // position at bottom left
                            left += dx;
                            top += resultRect.height() - dy - smallH;
                            resultRect.set(left, top, left + smallW, top + smallH);
                            animatorId = R.animator.drag_drop_on_folder_position;

                            break;
                        case 3:
                            // position at bottom right
                            left += resultRect.width() - dx - smallW;
                            top += resultRect.height() - dy - smallH;
                            resultRect.set(left, top, left + smallW, top + smallH);
                            animatorId = R.animator.drag_drop_on_folder_position;

                            break;
                    }

                    String folderItemDesc = LauncherUtils.getItemDescription(folderItem);
                    gridView.announceForAccessibility(resources.getString(R.string.a11y_announcement_add_to_folder, dragItemDesc, folderItemDesc));
                }
                break;
        }

        dragSession.setDragInfo(gridModel, resultRect, animatorId, 1);
    }

    /**
     * Plays the press-down animation on the item's on-screen view; nothing happens if the item is
     * null or has no view.
     */
    private void settleIcon(LauncherItem item)
    {
        if (item != null)
        {
            View chosenView = gridView.findViewForItem(item);
            if (chosenView != null)
            {
                ((LauncherItemAdapter) gridView.getAdapter()).getViewFactory().createViewHolder(chosenView, null, item.getItemType()).animatePressDown();
            }
        }
    }

    /**
     * Both Integer.MAX_VALUE and Integer.MAX_VALUE - 1 mean no cell was scored; -2 and real
     * distances pass, as long as both cell coordinates are set.
     */
    private boolean hasDropTarget()
    {
        return bestDistance < Integer.MAX_VALUE - 1 && dropColumn != invalidCell && dropRow != invalidCell;
    }

    /**
     * Called before every recomputation and at drag end, so a cell from an earlier position never
     * carries over.
     */
    private void resetDragState()
    {
        setDropCell(invalidCell, invalidCell);
        setBestDistance(Integer.MAX_VALUE);
        setHighlightFilter(null);

        moved = false;
    }

    /**
     * Reverses highlightIcon by playing the hover-hide animation; nothing happens for null or for
     * an item without a view.
     */
    private void unhighlightIcon(LauncherItem hitItem)
    {
        if (hitItem != null)
        {
            View hitView = gridView.findViewForItem(hitItem);
            if (hitView != null)
            {
                ((LauncherItemAdapter) gridView.getAdapter()).getViewFactory().createViewHolder(hitView, null, hitItem.getItemType()).animateHoverHide();
            }
        }
    }

    /**
     * Builds a fresh holder for item, measures and lays it out as a grid cell, and reads its hit
     * rect. The result is in grid-local coordinates, which is why getPreviewBounds subtracts the
     * cell origin and getDropBounds adds the grid's screen origin.
     */
    private Rect getIconRect(LauncherItem item)
    {
        Rect resultRect = new Rect();
        ViewableAdapter.ViewableHolder viewableHolder = iconPositioner.createHolder(item, gridView);

        gridView.measureCell(viewableHolder.itemView);
        gridView.layoutCell(viewableHolder.itemView);

        viewableHolder.measureHitRect(resultRect);

        return resultRect;
    }

    /**
     * Reports bestDistance, including its sentinel values, as this target's priority.
     */
    @Override
    public int getPriority()
    {
        return bestDistance;
    }

    @Override
    public ColorFilter getColorFilter()
    {
        return highlightFilter;
    }
}
