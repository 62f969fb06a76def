package com.garrobex.blackberrylauncher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.events.DoubleTapReport;
import com.garrobex.blackberrylauncher.events.RefreshEvent;
import com.garrobex.blackberrylauncher.events.ReloadRequestEvent;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.DesktopAdapter;
import com.garrobex.blackberrylauncher.viewable.FolderAdapter;
import com.garrobex.blackberrylauncher.viewable.LauncherItemAdapter;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.common.TutorialManager;
import com.garrobex.widget.uihints.HintLayout;

/**
 * Fragment showing one panel of a desktop or folder panel collection.
 * <p/>
 * This fragment use {@link PositionalGridView} as the grid view and
 * using {@link DesktopAdapter} and {@link FolderAdapter} as its adapter for the grid view.
 * <p/>
 * In overview mode the panel is scaled down and handles clicks on itself.
 */
public class PanelFragment extends DropTargetFragment implements
        View.OnClickListener, View.OnLongClickListener, PositionalGridView.GestureListener {

    /**
     * The ARG parameter for panel collection container id
     */
    private static final String ARG_PANEL_COLLECTION_ID = "ARG_PANEL_COLLECTION_ID";

    /**
     * ARG for panel index
     */
    private static final String ARG_PANEL_INDEX = "ARG_PANEL_INDEX";

    /**
     * ARG for parent fragment tag
     */
    private static final String ARG_PARENT_FRAGMENT_TAG = "ARG_PARENT_FRAGMENT_TAG";

    /**
     * The panel index for this fragment
     */
    private int panelIndex;

    /**
     * The current container id
     */
    private long collectionId;

    /**
     * The grid panel which associated with this fragment.
     */
    private GridPanel panel;

    /**
     * The collection of panels which this panel belongs to.
     */
    private PanelCollection collection;

    /**
     * Current grid view for showing items
     */
    private PositionalGridView gridView;

    /**
     * Whether the panel is shown in overview mode
     */
    private boolean inOverview;


    /**************************************************************************
     *  Scale applied to the panel in overview mode.
     *************************************************************************/
    private float overviewScale;

    /**
     * This is a listener for pop up item click to show.
     */
    private ItemClickHandler itemListener;
    private DragDropHandler dragHandler;

    private String parentFragmentTag;

    /**
     * This is used to set the blank hint
     */
    private TextView blankHint;

    /**
     * ContentDescription is used for accessibility.
     */
    private String contentDescription;

    /**
     * This flag is to indicate if the Fragment has started.
     */
    private boolean started;


    private final LauncherPreferences settings =
            LauncherPreferences.getInstance(LauncherApplication.getAppContext());

    /**
     * The listener to panel hosted for changes for update the grid view.
     */
    private Completable panelChangeListener = new Completable() {
        // Fires after the panel changes. The blank hint is only ever shown by shouldLoadOnEvent;
        // here it is only hidden, once the panel no longer reports the hint as enabled.
        @Override
        public void onComplete() {
            if (panel != null) {
                if (!panel.isHintEnabled()) {
                    blankHint.setVisibility(View.GONE);
                }
            }

            // Apply background color if it is overview and panel is not empty
            if (inOverview && getView() != null && panel != null) {
                // In overview, only panels with children get the overview background; an empty
                // panel stays transparent.
                if (panel.getChildCount() > 0) {
                    getView().setBackgroundColor(
                            ContextCompat.getColor(getActivity(), R.color.panel_overview_bg_color));
                } else {
                    getView().setBackgroundColor(Color.TRANSPARENT);
                }
            }


            // The grid is resized only when the panel's columns or rows differ from the grid's, so
            // unchanged panels cause no resize.
            if (panel != null && (panel.getColumns() != gridView.getColumnCount() ||
                    panel.getRows() != gridView.getRowCount())) {
                gridView.setGridSize(panel.getColumns(), panel.getRows());
            }
        }
    };

    /**
     * Fires after the collection changes. It rebuilds the spoken description, since that includes
     * the collection's panel count.
     */
    private Completable collectionChangeListener = new Completable() {
        @Override
        public void onComplete() {
            if (panel != null) {
                updateContentDescription();
            }
        }
    };

    /**
     * The framework recreates fragments through this no-argument constructor; state arrives
     * through the arguments bundle from newInstance.
     */
    public PanelFragment() {
    }

    /**
     * Create a new instance of PanelFragment for given id of panel collections
     *
     * @return the created PanelFragment instance.
     */
    public static PanelFragment newInstance(long collectionId, int panelIndex, String parentFragmentTag) {
        // Values go into the arguments bundle so onCreate can read them again after the fragment
        // is recreated.
        PanelFragment fragment = new PanelFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PANEL_COLLECTION_ID, collectionId);
        args.putInt(ARG_PANEL_INDEX, panelIndex);
        args.putString(ARG_PARENT_FRAGMENT_TAG, parentFragmentTag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gets the grid view tag for given index
     *
     * @param index for locating the grid view
     * @return tag of the grid view
     */
    public static String getGridViewTag(final int index) {
        // For example, index 2 gives "panel_grid_view2".
        return "panel_grid_view" + index;
    }

    /**
     * Applies the overview state into UI
     *
     * @param animate indicates this change should be animated or not.
     */
    private void applyOverviewState(final boolean animate) {
        // Update UI
        // Scale down the whole panel view
        final PanelLayout view = ((PanelLayout) getView());

        // Prepare the animate values
        final int bgFrom = inOverview ? Color.TRANSPARENT
                : ContextCompat.getColor(getActivity(), R.color.panel_overview_bg_color);
        // The colors swap with the mode. Entering overview fades from transparent to the overview
        // color; leaving fades back to transparent.
        final int bgTo = inOverview
                ? ContextCompat.getColor(getActivity(), R.color.panel_overview_bg_color) : Color.TRANSPARENT;

        // Update ui based on different mode
        DesktopAdapter adapter = (DesktopAdapter) gridView.getAdapter();
        if (inOverview) {
            adapter.setColumns(getResources().getInteger(R.integer.overviewTitleLines));
            // In overview the panel acts as one target: children get no touches, and a click on
            // the panel posts a reload request.
            view.setDispatchTouchToChildren(false);
            view.setOnClickListener(this);
            // Item click, long click and gesture handlers are taken off the grid so single items
            // can't be used while scaled down.
            releaseContent();
        } else {
            adapter.setEditable(true);
            adapter.setColumns(getResources().getInteger(R.integer.defaultTitleLines));
            view.setDispatchTouchToChildren(true);
            // The panel's long click is only set by updateLongClickListener while in overview, so
            // it is cleared on the way out.
            view.setOnLongClickListener(null);
            view.setOnClickListener(null);
            loadContent();
        }

        if (animate) {
            AnimatorSet set = new AnimatorSet();
            // The view scales to overviewScale in both directions, so the caller's scale is also
            // the target when leaving overview. Alpha goes to 1 to show a grid that
            // setOverviewMode hid.
            set.play(ObjectAnimator.ofFloat(gridView, "alpha", 1f))
                    .with(ObjectAnimator.ofFloat(view, "scaleX", overviewScale))
                    .with(ObjectAnimator.ofFloat(view, "scaleY", overviewScale))
                    .with(ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(),
                            bgFrom, bgTo));
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Alpha is set to 1 again at the end, so the grid is visible even if the fade
                    // did not run to its end.
                    super.onAnimationEnd(animation);
                    // Reset the alpha to make sure it is visible;
                    gridView.setAlpha(1);
                }
            });
            set.start();
        } else {
            // This path jumps straight to the final state. It is used after a new adapter is
            // bound, and the grid's alpha is left as it is.
            view.setScaleX(overviewScale);
            view.setScaleY(overviewScale);
            view.setBackgroundColor(bgTo);

        }
    }

    /**
     * Update content description for this panel.
     */
    private void updateContentDescription() {
        // Nothing happens until a collection is bound and the view exists, so the text can stay
        // stale until the next change.
        if (collection == null || getView() == null) {
            return;
        }

        //Now update the content description to match the views context.
        if (collection.getScreenType() == ContainerType.FOLDER) {
            // The spoken panel number starts at one: index 0 is read as panel 1. The second value
            // is the number of panels in the collection.
            contentDescription = getActivity().getResources()
                    .getString(R.string.folder_panel_content_desc,
                            panelIndex + 1, collection.getChildCount());
        } else if (collection.getScreenType() == ContainerType.DESKTOP) {
            contentDescription = getActivity().getResources()
                    .getString(R.string.panel_content_desc,
                            panelIndex + 1, collection.getChildCount());
        }
    }

    /**
     * Set the overview mode for the panel fragment. If it is in overview mode, the panel itself
     * will be scaled down. If we are in overview mode already, but
     * called this method too, then it simply ignore this call.
     *
     * @param inOverview to determine if it is in overview mode.
     * @param scale      the scale for overview mode, will be ignored if inOverview is false.
     * @param animated   if false, the grid view is hidden until the change has been applied.
     */
    public void setOverviewMode(boolean inOverview, float scale, boolean animated) {

        // Apply new overview state, if needed
        if (this.inOverview != inOverview) {
            // A call with the mode already set does nothing, and its scale is dropped too.
            this.inOverview = inOverview;
            overviewScale = scale;

            // Before data is loaded, only the mode and scale are stored; shouldLoadOnEvent
            // applies them once the panel is bound.
            if (isDataLoaded()) {
                if (!animated) {
                    // When "animated" is false the animator still runs, but the grid starts
                    // invisible and only fades back in, so only the grid's change goes unseen.
                    gridView.setAlpha(0);
                }
                applyOverviewState(true);
            }
        }
    }

	/**
     * Handles a fling on an empty area: updates the hint layout for panels outside of folders
     * while the expand callout has not been shown, otherwise expands the notifications panel
     * on a positive horizontal fling.
     */
    @Override
    public boolean onEmptyFling(Context context, float horizontalVelocity) {

        // The hint is only updated for a desktop panel while the expand callout has not been
        // shown. In every case the fling is reported as not consumed.
        if (TutorialManager.getInstance().isCalloutExpandShown() || panel == null || panel.isInFolder()) {
            if (horizontalVelocity > 0) {
                LauncherUtils.expandNotificationsPanel(context);
            }
            return false;
        }

        // The host activity must be MainActivity, or this cast throws.
        MainActivity activity = (MainActivity) getActivity();
        int cellWidth = activity.getCellWidth();
        int cellHeight = activity.getCellHeight();
        HintLayout hintLayout = activity.getHintLayout();

        // Update the hint layout based on the rules ongoing
        LauncherUtils.updateHintLayoutAsync(panel, hintLayout, cellWidth, cellHeight);
        return false;
    }

    /**
     * Handle item flings.
     * We only pay attention to flings on available Shortcuts while widget popups are enabled.
     */
    @Override
    public boolean onItemFling(AdapterView<?> adapterView, View imageView, int i, long l) {
        LauncherItemAdapter adapter = (LauncherItemAdapter) adapterView.getAdapter();
        LauncherItem item = adapter.getItems().getViewable(i);

        boolean consumed = false;
        // Item type 0 is cast to Shortcut. The fling counts as consumed only if the activity
        // reports that it showed a popup.
        if (item.getItemType() == 0 && settings.isWidgetPopupEnabled()) {
            Shortcut shortcut = (Shortcut) item;
            if (shortcut.isAvailable()) {
                MainActivity activity = (MainActivity) getActivity();
                consumed = activity.openWidgetPopup(shortcut);
            }
        }

        return consumed;
    }

    @Override
    public void loadContent() {
        // Handlers are attached only once a panel is bound, but releaseContent clears them either
        // way.
        if (panel != null) {
            gridView.setOnItemLongClickListener(itemListener);
            gridView.setOnItemClickListener(itemListener);
            gridView.setOnGestureListener(PanelFragment.this);
        }
    }

    /**
     * Sets the panel index of this fragment. This panel index is a relative index
     * based on the left top panel of desktop. The index starts from 0, having it as
     * 1 means the second screen of panel,
     *
     * @param panelIndex Index of the desktop panels (the PageView) that this PanelFragment displays
     */
    public void setPanelIndex(final int panelIndex) {
        // Only the index and the spoken text change here; the bound panel and the grid's tag stay
        // the same.
        this.panelIndex = panelIndex;
        updateContentDescription();
    }

    @Override
    public void releaseContent() {
        gridView.setOnItemLongClickListener(null);
        gridView.setOnItemClickListener(null);
        gridView.setOnGestureListener(null);
    }

    /**
     * Update the current hosted panel listener for long press based on the current index
     * for the hosted panel.
     *
     * @param descendantIndex of the current descendant
     */
    public void updateLongClickListener(final int descendantIndex) {
        View fragmentView = getView();

        // No root view available yet
        if (fragmentView == null) {
            Logger.debugMessage("Rootview not available yet, ignore panel "
                    + panelIndex);
            return;
        }

        // Now check the click listener
        if (inOverview) {
            // Only if this is not the hosted panel, then no need to have listener
            if (panel == null || descendantIndex != panel.getPageIndex()) {
                fragmentView.setOnLongClickListener(null);
            } else {
                // This is the hosted panel, make it clickable
                fragmentView.setOnLongClickListener(this);
            }
        }
    }

    /**
     * This method is called when the observed panel container state changed.
     */
    @Override
	public boolean shouldLoadOnEvent(final ContainerType containerType) {

        ItemBase baseItem = LayoutManager.getInstance().getContainerById(collectionId);

        // Only a container of item type 2 is used, and it is cast to PanelCollection below. An id
        // of -1 throws; any other bad id just returns false.
        if (baseItem == null || baseItem.getItemType() != 2) {
            Logger.warnMessage("Wrong parameter for PanelFragment, id=" + collectionId);
            // Throw exception if PanelFragment id is not correctly set
            if (collectionId == -1L) {
                throw new IllegalArgumentException("Wrong PanelFragment id detected = " + collectionId);
            }
            return false;
        }

        // If widget popups are enabled but there is no widget popup collection, there is nothing to show
        if (settings.isWidgetPopupEnabled() && LayoutManager.getInstance().getPanelCollection(ContainerType.WIDGETS_POPUP) == null) {
            return false;
        }

        // Otherwise, update the panel collection with the container that we only observe
        collection = (PanelCollection) baseItem;

        // If we are out of range for the collection panel, then do nothing right now.
        if (panelIndex < collection.getChildCount()) {

            // Update the content description of the gridView
            updateContentDescription();
            // Before onStart, the announcement is left to onStart itself.
            if (started) {
                announceContentDescription();
            }

            // Use the corresponding GridPanel object and
            // render the view in the screen
            panel = collection.getPanel(panelIndex);
            // The grid size is set before the adapter, so the adapter is laid out in the panel's
            // dimensions.
            gridView.setGridSize(panel.getColumns(), panel.getRows());

            // Create the adapter based on whether this is in folder, or out of folder
            final LauncherItemAdapter adapter;

            if (panel.isInFolder()) {
                adapter = new FolderAdapter(getActivity(), panel, this);
            } else {
                adapter = new DesktopAdapter(getActivity(), panel, this);
            }

            gridView.setAdapter(adapter);

            // Register the local panels to drag controller, in place of the previous handler
            unregisterTarget(dragHandler);
            dragHandler = new DragDropHandler(gridView, panel, adapter);
            registerTarget(dragHandler);

            // When we are empty, set up the appropriate blank hint
            if (panel.isHintEnabled()) {
                // Empty panels show their hint text. The panel change listener hides it later.
                blankHint.setText(panel.getHintText());
                blankHint.setVisibility(View.VISIBLE);
            }

            // Listen to any panel update change
            panel.addListener(panelChangeListener);

            // Listen for collection changes, starting one frame later
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        collection.addListener(collectionChangeListener);
                    }
                }
            }, 17); // wait ~1 frame;

            //If we are transitioning to overview mode,
            // then we need to re-apply those settings for the new list.
            if (inOverview) {
                // The new adapter starts with non-overview settings, so overview is reapplied at
                // once, without animation.
                applyOverviewState(false);
            }
        }

        // The method still returns true when no panel was bound; this only logs it. The collection
        // is non-null here.
        if (panel == null) {
            Logger.warnMessage("Panel is null, index=" + panelIndex + " collectionType=" + collection.getScreenType() + " collectionId=" + collectionId);
        }

        return true;
    }

    public int getPanelIndex() {
        return panelIndex;
    }

    public GridPanel getPanel() {
        return panel;
    }

    /**
     * Make an announce to the accessibility service so that the text is read out.
     */
    public void announceContentDescription() {
        //Make sure the view is attached before trying to announce
        //Make sure the fragment is selected so we don't override other fragments
        if (getUserVisibleHint()) {
            View view = getView();
            if (view != null) {
                view.announceForAccessibility(contentDescription);
            }
        }
    }

    protected String getContentDescription() {
        return contentDescription;
    }

    @Override
    public void onClick(View v) {
        if (inOverview) {
            ReloadRequestEvent.post();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        // Try to get the collection container id from saved instance
        if (savedInstanceState != null) {
            collectionId = savedInstanceState.getLong(ARG_PANEL_COLLECTION_ID);
            panelIndex = savedInstanceState.getInt(ARG_PANEL_INDEX);

            // Try to restore parent fragment tag
            parentFragmentTag = savedInstanceState.getString(ARG_PARENT_FRAGMENT_TAG);

        } else if (args != null) {
            collectionId = args.getLong(ARG_PANEL_COLLECTION_ID);
            panelIndex = args.getInt(ARG_PANEL_INDEX);

            // Try to get parent fragment tag
            parentFragmentTag = args.getString(ARG_PARENT_FRAGMENT_TAG);
        }

        // If no valid collection id was restored, fall back to the arguments.
        if (collectionId == -1L && args != null) {
            collectionId = args.getLong(ARG_PANEL_COLLECTION_ID);
            panelIndex = args.getInt(ARG_PANEL_INDEX);
        } else if (collectionId == -1L && args == null) {
            // No valid collection id and no arguments to fall back to
            throw new IllegalArgumentException("Wrong PanelFragment id detected = " + collectionId);
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout into a View
        View v = inflater.inflate(R.layout.fragment_panel, container, false /* attachToRoot */);

        // Find the grid view and tag it with its index
        gridView = (PositionalGridView) v.findViewById(R.id.panel_grid_view);
        // The tag uses the index read in onCreate; setPanelIndex doesn't change it later.
        gridView.setTag(getGridViewTag(panelIndex));

        // Set item click handlers for icons and popup
        itemListener = new ItemClickHandler(getActivity().getFragmentManager(), parentFragmentTag);

        // Blank hint shown for empty panels
        blankHint = (TextView) v.findViewById(R.id.panel_sticky_blank_hint);

        return v;
    }
    
    @Override
    public void onDestroy() {

        // Remove our listener
        if (collection != null) {
            // The collection listener outlives the view and is removed here; the panel listener is
            // removed in onDestroyView.
            collection.removeListener(collectionChangeListener);
        }

        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {

        // Remove the listeners
        gridView.setOnItemLongClickListener(null);
        gridView.setOnItemClickListener(null);
        gridView.setOnGestureListener(null);

        // Remove objects from memory
        if (panel != null) {
            panel.removeListener(panelChangeListener);
        }

        super.onDestroyView();
    }

    @Override
	public boolean onLongClick(final View v) {

        if (inOverview) {
            // A panel that still shows its blank hint can't be dragged; a toast at the top of the
            // screen explains why.
            if (!panel.isHintEnabled()) {
                DragController.getInstance().startDragFromView(getView(), panel);
            } else {
                Context context = getActivity();
                Toast toast = Toast.makeText(context, context.getString(R.string.re_arrange_empty_panel_error_msg), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }

            // Consume event in either circumstance
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the panel collection id and panel index into outState
        // so that we know where we are if this fragment has to be re-created
        if (panel != null && panel.getPageIndex() >= 0) {
            outState.putLong(ARG_PANEL_COLLECTION_ID, collectionId);
            outState.putInt(ARG_PANEL_INDEX, panel.getPageIndex());
            outState.putString(ARG_PARENT_FRAGMENT_TAG, parentFragmentTag);
        } else {
            outState.putLong(ARG_PANEL_COLLECTION_ID, -1L);
            outState.putInt(ARG_PANEL_INDEX, -1);
            outState.putString(ARG_PARENT_FRAGMENT_TAG, parentFragmentTag);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set only after this check, so a panel bound later announces itself from
        // shouldLoadOnEvent.
        if (isDataLoaded()) {
            announceContentDescription();
        }
        started = true;
    }

    @Override
    public void onStop() {
        // The flag is cleared first, so binding during stop makes no announcement.
        started = false;
        super.onStop();
    }

    @Override
    public void onEmptyLongPress() {
        if (panel != null) {
            // A refresh is posted only for a desktop panel outside overview.
            if (!panel.isInFolder() && !inOverview) {
                RefreshEvent.post();
            }
        }
    }

    @Override
    public boolean onEmptyDoubleTap() {
        ((MainActivity) getActivity()).handleDoubleTap();
        DoubleTapReport.send();
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only announce content description if it is user visible
        announceContentDescription();
    }
}
