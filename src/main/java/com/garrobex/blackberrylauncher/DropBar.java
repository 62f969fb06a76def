/*
 * Runs the drop bar shown during a drag: it picks which action targets (remove, uninstall,
 * disable, info, clone) appear for the dragged item, finds the target under the touch, highlights
 * and announces it for accessibility, and on drop hands the chosen action type and animation to
 * the drag session. onDragStateChanged gets event codes 0 (start), 4 (move), 6 (drop) and 1 (end)
 * in that order for a drag. hoverTarget and currentFilter are set during moves and read on drop
 * and through getPriority and getColorFilter. The vertical hit threshold is computed lazily on the
 * first show().
 */
package com.garrobex.blackberrylauncher;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.blackberrylauncher.events.PanelRemovedEvent;
import com.garrobex.blackberrylauncher.events.FlingToDeleteReport;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.AppRemover;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class DropBar implements DragController.DropTarget {

    /**
     * Stays -1 until the first show(), then holds the bar's bottom plus the status bar height;
     * findTargetAt uses it as the y limit.
     */
    private int dragThreshold = -1;

    public View getView() {
        //Drop bar
        return bar;
    }

    /**
     * Pairs a bar view with its normal and highlight colours, the accessibility message format and
     * the action type passed to the session on drop. selected is set only for the clone target in
     * copy mode and makes it draw in the disabled colour.
     */
    public class DropTarget {
        private View view;
        private int normalColor;
        private int highlightColor;
        private int messageId;
        private int actionType;
        private boolean selected;

        private DropTarget(View view, int normalColor, int highlightColor, int messageId, int actionType) {
            this.view = view;
            this.normalColor = normalColor;
            this.highlightColor = highlightColor;
            this.messageId = messageId;
            this.actionType = actionType;
            this.selected = false;
        }

        public View getView() {
          return this.view;
        }

        public void setSelected(boolean selected) {
          this.selected = selected;
        }

        public boolean isSelected() {
          return this.selected;
        }
    }

    private View bar;
    private DropTarget removeTarget;
    private DropTarget infoTarget;
    private DropTarget cloneTarget;
    private DropTarget disableTarget;
    private DropTarget uninstallTarget;
    private int disabledColor;

    /**
     * Order sets hit-test priority: findTargetAt returns the first visible target whose span
     * contains the touch.
     */
    private DropTarget[] targets;

    /**
     * Returned by getColorFilter and getActiveFilter while a target is highlighted; currentFilter
     * is null otherwise.
     */
    private ColorFilter removeHighlightFilter;
    private ColorFilter infoHighlightFilter;
    private ColorFilter currentFilter;

    // Target currently under the dragged item.
    private DropTarget hoverTarget;

    public DropBar(MainActivity activity) {
        if (activity == null) {
            Logger.warnMessage("Null context when initializing DropBar! About to crash...");
        }
        Resources resources = activity.getResources();

        // Set up the main area
        bar = activity.findViewById(R.id.drop_bar);

        // The bar spans the full width and is exactly one status bar tall.
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                LauncherUtils.getStatusBarHeight(resources));
        bar.setLayoutParams(lp);

        disabledColor = ContextCompat.getColor(activity, R.color.clone_disabled_color);

        // Action types: 2 = uninstall/disable, 3 = info, 4 = remove, 5 = clone

        // Remove button
        removeTarget = new DropTarget(bar.findViewById(R.id.drop_bar_remove),
                                      ContextCompat.getColor(activity, R.color.delete_color), ContextCompat.getColor(activity, R.color.delete_highlight_color),
                                      R.string.a11y_announcement_release_to_remove, 4);

        // Uninstall button
        uninstallTarget = new DropTarget(bar.findViewById(R.id.drop_bar_uninstall),
                                         ContextCompat.getColor(activity, R.color.delete_color), ContextCompat.getColor(activity, R.color.delete_highlight_color),
                                         R.string.a11y_announcement_release_to_uninstall, 2);

        // Disable button
        disableTarget = new DropTarget(bar.findViewById(R.id.drop_bar_disable),
                                       ContextCompat.getColor(activity, R.color.delete_color), ContextCompat.getColor(activity, R.color.delete_highlight_color),
                                       R.string.a11y_announcement_release_to_disable, 2);

        // Info button
        infoTarget = new DropTarget(bar.findViewById(R.id.drop_bar_info),
                                    ContextCompat.getColor(activity, R.color.info_color), ContextCompat.getColor(activity, R.color.info_highlight_color),
                                    R.string.a11y_announcement_release_to_get_app_info, 3);

        // Clone button
        cloneTarget = new DropTarget(bar.findViewById(R.id.drop_bar_clone),
                                     ContextCompat.getColor(activity, R.color.info_color), ContextCompat.getColor(activity, R.color.info_highlight_color),
                                     R.string.a11y_announcement_release_to_clone, 5);

        // Put them all in an array
        targets = new DropTarget[] { removeTarget, uninstallTarget, disableTarget, infoTarget, cloneTarget };

        // All targets start hidden; each drag start shows only those that apply to the dragged
        // item.
        hideAllTargets();

        // SRC_ATOP keeps the alpha of the drawn pixels and replaces their colour with the
        // highlight colour.
        removeHighlightFilter = new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.delete_highlight_color), PorterDuff.Mode.SRC_ATOP);

        infoHighlightFilter = new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.info_highlight_color), PorterDuff.Mode.SRC_ATOP);
    }

    private DropTarget findTargetAt(DragSession session) {

        // Only vertical closeness is checked here. A target can be hit if either the touch point or
        // the dragged image's centre is at or above the threshold. Before show() has set the
        // threshold it is -1, so any non-negative touch and centre y return null.
        if (session.getTouchY() > dragThreshold && session.getImageCenterY() > dragThreshold) {
            return null;
        }

        // The horizontal span includes margins, e.g. left 100 with marginStart 8 accepts touch x
        // from 92.
        for (DropTarget t : targets) {

            View targetView = t.view;

            // Target views must use LinearLayout.LayoutParams, or this cast throws.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) targetView.getLayoutParams();

            if (targetView.getVisibility() == View.VISIBLE) {

                if (session.getTouchX() >= (targetView.getLeft() - params.getMarginStart())
                    && session.getTouchX() <= (targetView.getRight() + params.getMarginEnd())) {

                    return t;
                }
            }
        }

        return null;
    }

    public void show() {

        // Computed once and cached, so later changes to the bar's position are not picked up.
        if (dragThreshold == -1) {

            Context context = LauncherApplication.getAppContext();
            dragThreshold = bar.getBottom() + LauncherUtils.getStatusBarHeight(context.getResources());
        }

        // Slides down by the bar's own height and fades in; hide() reverses both to translation 0
        // and alpha 0.
        bar.animate().translationY(bar.getHeight()).alpha(1.0f);
    }

    public void hide() {
        bar.animate().translationY(0).alpha(0.0f);

        hideAllTargets();
    }

    /**
     * Only one target is highlighted at a time because all are reset first; a selected clone
     * target keeps the disabled colour even when highlighted.
     */
    public void highlightTarget(DropTarget target) {

        resetAllTargets();

        target.view.setBackgroundColor(target.isSelected() ? disabledColor : target.highlightColor);

        // Types 3 and 5 use the info filter, 2 and 4 the remove filter; any other type leaves
        // currentFilter unchanged.
        switch (target.actionType) {
            case 3:
            case 5:
                currentFilter = infoHighlightFilter;
                break;

            case 2:
            case 4:
                currentFilter = removeHighlightFilter;
                break;
        }
    }

    public void resetTarget(DropTarget target) {
        if (target.isSelected()) {
            target.view.setBackgroundColor(disabledColor);
        } else {
            target.view.setBackgroundColor(target.normalColor);
        }
    }

    public void showTarget(DropTarget dropTarget) {
        dropTarget.view.setVisibility(View.VISIBLE);
    }

    public void hideTarget(DropTarget dropTarget) {
        dropTarget.view.setVisibility(View.GONE);
    }

    public void hideAllTargets() {

        for (DropTarget target : targets) {
            hideTarget(target);
        }
    }

    public void resetAllTargets() {

        for (DropTarget target : targets) {
            resetTarget(target);
        }
    }

    /**
     * Reads hoverTarget, so it must only be called while a target is hovered; the description
     * fills the target's message format, and null skips the announcement.
     */
    public void announce(String description) {

        if (description != null) {
            Resources r = LauncherApplication.getAppContext().getResources();

            hoverTarget.view.announceForAccessibility(r.getString(hoverTarget.messageId, description));

        }
    }

    @Override
    public void onDragStateChanged(int event, DragSession session) {

        PanelCollection panelController = LayoutManager.getInstance().getDesktop();

        switch (event) {

            // Drag started
            case 0:

                // Clears hover and highlight state left from any previous drag.
                hoverTarget = null;
                currentFilter = null;
                resetAllTargets();

                if (session.isPending()) {

                    // A pending session can offer removal only when the desktop has more than one
                    // panel.
                    if (panelController.getChildCount() > 1) {
                        showTarget(removeTarget);
                    }

                } else {

                    LauncherItem source = session.getItem();

                    // External items get the remove target; others get info only when their drag
                    // handler is enabled.
                    if (session.isExternal()) {
                        showTarget(removeTarget);
                    } else if (source.getDragHandler().isEnabled()) {
                        showTarget(infoTarget);
                    }

                    // The clone target's selection mirrors copy mode, and resetTarget repaints it
                    // in the matching colour.
                    if (session.hasMode()) {
                        showTarget(cloneTarget);
                        cloneTarget.setSelected(session.isCopyMode());
                        resetTarget(cloneTarget);
                    }

                    AppRemover.RemovalPermission permission = source.getPermission(LauncherApplication.getAppContext());

                    // Permissions other than UNINSTALL and DISABLE show neither target.
                    switch (permission) {

                        case UNINSTALL:
                            showTarget(uninstallTarget);
                            break;

                        case DISABLE:
                            showTarget(disableTarget);
                            break;
                    }
                }

                show();
                break;

            // Drag moved
            case 4:

                // Check if the item being dropped is within range of a DropTarget.
                DropTarget newTarget = findTargetAt(session);

                if (newTarget != null) {

                    // Pending drags over a target are ignored when only one panel exists, matching
                    // the start case.
                    if (!session.isPending() || panelController.getChildCount() > 1) {

                        // Only highlight and announce again when the target changes or a fling is active.
                        if (newTarget != hoverTarget || session.isDragging()) {

                            hoverTarget = newTarget;
                            highlightTarget(hoverTarget);

                            // Since we are now over a drop target we stop the FlingToRemove action.
                            session.setDragging(false);

                            // Update the description of the drag item.
                            if (session.isPending()) {
                                // For a pending session the announcement uses the origin panel
                                // fragment's content description, found through the desktop
                                // fragment's pager by page index.
                                MainActivity activity = (MainActivity) LauncherApplication.getInstance().getCurrentActivity();
                                FragmentManager fragmentManager = activity.getFragmentManager();

                                DesktopFragment fragment = (DesktopFragment)fragmentManager.findFragmentByTag(DesktopFragment.TAG);

                                PanelFragment panelFragment = (PanelFragment) fragment.getPagerAdapter().getFragment(session.getOriginPanel().getPageIndex());

                                String name = panelFragment.getContentDescription();

                                announce(name);
                            } else {

                                String description = LauncherUtils.getItemDescription(session.getItem());

                                announce(description);
                            }
                        }
                    }

                } else {

                    // Not over a target: a fast upward fling counts as a drop on the remove target.
                    if (!session.isPending() && session.isExternal()) {

                        VelocityTracker tracker = session.getVelocityTracker();

                        int flingDirection = session.computeFlingDirection();
                        float yVelocity = Math.abs(tracker.getYVelocity());

                        // An upward fling direction (1) with absolute y velocity above 1.5 marks a
                        // fling; hoverTarget is set to remove without a highlight, and the return
                        // skips the clearing below.
                        if (flingDirection == 1 && yVelocity > 1.5) {

                            session.setDragging(true);
                            hoverTarget = removeTarget;
                            return;
                        }
                    }

                    // Leaving the targets ends any fling, and the highlight is cleared only once,
                    // while hoverTarget is still set.
                    if (session.isDragging()) {
                        session.setDragging(false);
                    }

                    if (hoverTarget != null) {

                        hoverTarget = null;
                        currentFilter = null;
                        resetAllTargets();
                    }
                }
                break;

            // Dropped
            case 6:

                // A drop with no hovered target leaves the session's drag info unchanged.
                if (hoverTarget != null) {

                    if (session.isPending()) {

                        // A pending drop passes the origin panel with the drop-on-bar animator,
                        // then reports its page index as removed.
                        session.setDragInfo(panelController.getPanel(session.getOriginPanel().getPageIndex()),
                                            null, R.animator.drag_drop_on_bar, hoverTarget.actionType);

                        PanelRemovedEvent.send(session.getOriginPanel().getPageIndex());

                    } else if (session.isDragging()) {

                        // Flings animate to a rect centred on half the remove view's right edge at
                        // the top, e.g. right 400 and bitmap width 100 give left 150 and a rect
                        // from 150 to 250.
                        int left = (removeTarget.view.getRight() / 2) - (session.getBitmap().getWidth() / 2);
                        Rect targetRect = new Rect(left, 0, left + session.getBitmap().getWidth(), session.getBitmap().getHeight());

                        session.setDragInfo(null, targetRect, R.animator.drag_drop_on_empty, hoverTarget.actionType);

                        FlingToDeleteReport.send();

                    } else {

                        // An ordinary drop on a target uses the drop-on-bar animator with no
                        // target rect.
                        session.setDragInfo(null, null, R.animator.drag_drop_on_bar, hoverTarget.actionType);
                    }
                }
                break;

            // Drag ended
            case 1:
                hide();
                break;
        }
    }

    public ColorFilter getActiveFilter() {
        return currentFilter;
    }

    @Override
    public int getPriority() {
        // -4 while a target is highlighted, Integer.MAX_VALUE otherwise.
        return (currentFilter != null) ? -4 : Integer.MAX_VALUE;
    }

    @Override
    public ColorFilter getColorFilter() {
        return currentFilter;
    }


    public DropTarget getRemoveTarget() {
        return removeTarget;
    }
}
