/*
 * Shows the all-apps grid in a RecyclerView under a sort spinner, inside a container that slides
 * up as the list scrolls. onCreateView builds the views, grid layout manager, spacing decoration,
 * one-shot hint listener and LayoutPresenter. onInitData runs after that and needs those fields:
 * it wraps the all-apps panel model in an adapter and sets the spinner to the panel's layout type.
 * loadContent and releaseContent attach and detach the presenter, and the spinner listener is only
 * registered in loadContent. The scroll offset scrollY is shared between the scroll listener, the
 * saved instance state and the container's translation.
 */
package com.garrobex.blackberrylauncher;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garrobex.blackberrylauncher.events.ItemSortingEvent;
import com.garrobex.blackberrylauncher.events.TargetEvent;
import com.garrobex.blackberrylauncher.events.hints.HintPositionEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.ShortcutAdapter;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;
import com.garrobex.widget.uihints.HintLayout;

public class AppsFragment extends BaseTabFragment implements AdapterView.OnItemSelectedListener, LayoutPresenter.ContentCallback, LayoutPresenter.SortCallback {

    public static final String TAG = "c";

    private RecyclerView appsView;
    private ShortcutAdapter appsAdapter;

    private Spinner sortSpinner;
    private LinearLayout scrollContainer;
    private LayoutPresenter presenter;

    private GridLayoutManager layoutManager;

    private int scrollY;
    private HintLayout hintLayout;
    private ViewTreeObserver.OnGlobalLayoutListener hintLayoutListener;
    private LauncherEvent.LauncherEventListener launcherEventListener;

    private ViewTreeObserver.OnGlobalLayoutListener spacingListener;
    private ViewGroup contentContainer;

    @Override
    public void onInitData() {
        final GridPanel appsModel = LayoutManager.getInstance().getAllAppsPanel();

        // Anonymous adapter subclass that adjusts the top margin of group header holders after the
        // normal binding.
        appsAdapter = new ShortcutAdapter(appsModel, this, new ViewableAdapter(), presenter.getObserver()) {
            @Override
            public void bindItem(ViewableAdapter.ViewableHolder holder, int position) {
                super.bindItem(holder, position);
                if (holder instanceof ViewableAdapter.ItemGroupHolder) {
                    View viewDescription = ((ViewableAdapter.ItemGroupHolder) holder).getDescriptionView();
                    ViewGroup.MarginLayoutParams viewParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();

                    // Only the first header with a visible description gets the extra margin.
                    // Every other group holder is reset to 0, because holders are recycled and a
                    // margin set at position 0 would otherwise stay on whatever position the
                    // holder is bound to next.
                    if (position == 0 && viewDescription.getVisibility() == View.VISIBLE) {
                        viewParams.topMargin = AppsFragment.this.getResources().getDimensionPixelSize(R.dimen.group_header_first_apps_alphabetical_margin_top);
                    } else {
                        viewParams.topMargin = 0;
                    }

                    // Setting the params back makes the changed margin take effect on the next
                    // layout pass.
                    holder.itemView.setLayoutParams(viewParams);
                }
            }
        };

        // Span sizes come from the model, so items can take a span different from one column. The
        // span count passed in must match the one the grid was built with in onCreateView.
        layoutManager.setSpanSizeLookup(new SearchFragment.SearchSpanLookup(appsModel, layoutManager.getSpanCount()));
        appsView.setAdapter(appsAdapter);
        // The panel's layout type is used directly as an index into the sorting options. Because
        // onItemSelected only sends an event when the position differs from that type, this
        // programmatic selection never triggers a re-sort.
        sortSpinner.setSelection(appsModel.getLayoutType());
    }

    @Override
    public void onItemClick(ViewableAdapter.ViewableHolder viewHolder, int position) {
        // Items of type 996 ignore clicks. Every other item first posts the all-apps target event
        // and then goes through the shared click handling.
        if (appsAdapter.getItems().getViewable(position).getItemType() != 996) {
            TargetEvent.post(TargetEvent.Target.TARGET_APP_IN_ALL_APPS);
            performItemClick(appsAdapter.getItems(), viewHolder, position);
        }
    }

    @Override
    public boolean onItemLongClick(ViewableAdapter.ViewableHolder viewHolder, int position) {
        // Long clicks on type-996 items report false, so the long click is not consumed.
        if (appsAdapter.getItems().getViewable(position).getItemType() != 996) {
            return performItemLongClick(appsAdapter.getItems(), viewHolder, position);
        }
        return false;
    }

    @Override
    public boolean isItemSelectable(int panelAction) {
        // A panel action is treated as a vertical scroll distance in pixels. The result is true
        // only when the list view exists to receive the scroll.
        boolean result = false;
        if (appsView != null) {
            appsView.scrollBy(0, panelAction);
            result = true;
        }
        return result;
    }

    @Override
    public void loadContent() {
        presenter.attach(appsView);

        // The spinner listener is registered only here, after onInitData has set the initial
        // selection, so that setup selection is not handled as a user choice.
        sortSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void releaseContent() {
        presenter.detach();
    }

    @Override
    public void onRefresh() {
        // Do nothing.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the offset that was saved under the same key in onSaveInstanceState. Without a
        // saved state it stays 0.
        if (savedInstanceState != null) {
            scrollY = savedInstanceState.getInt("ARG_SCROLLY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_apps, container, false);

        hintLayout = (HintLayout) view.findViewById(R.id.hint_layout);

        Resources resources = getActivity().getResources();
        appsView = (RecyclerView) view.findViewById(R.id.apps_view);
        appsView.setContentDescription(getString(R.string.all_apps_panel_content_desc));
        // Dropping pooled views means holders are never reused from an earlier view hierarchy.
        appsView.getRecycledViewPool().clear();
        // The column count comes from a resource and is also used for span sizes and spacing
        // decorations.
        layoutManager = new GridLayoutManager(getActivity(), resources.getInteger(R.integer.config_number_of_desktop_columns));
        appsView.setLayoutManager(layoutManager);

        int bottomToolbarHeight = (int) getResources().getDimension(R.dimen.available_items_toolbar_height);
        // Together with the toolbar height, this sets how much spacing the decoration below
        // reserves.
        int spinnerToolbarHeight = (int) getResources().getDimension(R.dimen.available_apps_spinner_height);

        spacingListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only act while the fragment is attached and resumed.
                if (getActivity() != null && isResumed()) {
                    int newsTileHeight = (int) getResources().getDimension(R.dimen.native_ad_spinner_offset);

                    int contentHeight = contentContainer.getMeasuredHeight() + contentContainer.getPaddingTop() + contentContainer.getPaddingBottom() + newsTileHeight;
                    SpacingItemDecoration decoration = new SpacingItemDecoration(layoutManager.getSpanCount(), contentHeight);

                    appsView.addItemDecoration(decoration);
                    contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(spacingListener);
                }
            }
        };
        launcherEventListener = new LauncherEvent.LauncherEventListener() {
            @Override
            public void onEvent(LauncherEvent event) {
            }
        };

        SubscriptionManager.getInstance().getPromoController().addListener(launcherEventListener);

        // Reserve space for the bottom toolbar and the sort spinner
        SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(layoutManager.getSpanCount(), bottomToolbarHeight + spinnerToolbarHeight);
        appsView.addItemDecoration(spacingItemDecoration);

        hintLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Send the hint content position once the view has been laid out
                final int[] appsViewScreenPosition = new int[2];
                appsView.getLocationOnScreen(appsViewScreenPosition);
                // Only the list's vertical screen coordinate is sent; the horizontal position is
                // passed as 0.
                HintPositionEvent.post(hintLayout, 0, appsViewScreenPosition[1]);

                // Remove this listener from the view tree because we only need this once
                appsView.getViewTreeObserver().removeOnGlobalLayoutListener(hintLayoutListener);
            }
        };
        // The listener removes itself after its first call, so the hint position is posted once
        // per view creation.
        appsView.getViewTreeObserver().addOnGlobalLayoutListener(hintLayoutListener);

        // The presenter is created here, and onInitData, loadContent and releaseContent all rely
        // on it.
        presenter = new LayoutPresenter();
        presenter.setContentCallback(this);
        presenter.setSortCallback(this);

        sortSpinner = (Spinner) view.findViewById(R.id.appsort_spinner);
        scrollContainer = (LinearLayout) view.findViewById(R.id.app_scroll_container);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sorting_options, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sortSpinner.setAdapter(adapter);

        // Reapplies the restored offset so the container starts where it was before recreation.
        scrollContainer.setTranslationY(-scrollY);

        appsView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (scrollContainer != null) {
                    // The hardware layer stays on while the list is dragging or settling and is
                    // dropped once the list is idle again.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        if (scrollContainer.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                            // Draw the whole container as a single hardware layer while scrolling.
                            scrollContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        }
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            // Clear any pressed state once the touch turns into a drag.
                            recyclerView.setPressed(false);
                            recyclerView.jumpDrawablesToCurrentState();
                        }
                    } else {
                        scrollContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The absolute offset is read instead of adding up dy, so the translation always
                // matches the list's real position. For example, if the list is scrolled 120 px,
                // the container is moved by -120 px.
                scrollY = recyclerView.computeVerticalScrollOffset();
                scrollContainer.setTranslationY(-scrollY);

                // The parent fragment must be an AvailableItemsFragment, because the cast fails
                // with any other parent. Each scroll delta is forwarded to it.
                AvailableItemsFragment listener = (AvailableItemsFragment) getParentFragment();
                listener.forwardNestedScroll(dy);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removal is needed in case the view is destroyed before the one-shot hint listener has
        // run.
        appsView.getViewTreeObserver().removeOnGlobalLayoutListener(hintLayoutListener);
        if (contentContainer != null) {
            contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(spacingListener);
        }

        // Pairs with the addListener call in onCreateView, so the promo controller holds no
        // listener after the view is gone.
        SubscriptionManager.getInstance().getPromoController().removeListener(launcherEventListener);

        super.onDestroyView();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final GridPanel appsModel = appsAdapter.getItems();
        // No event is sent until the adapter has its model, or when the chosen position equals the
        // current layout type. For example, picking index 1 while the layout type is already 1
        // does nothing.
        if (appsModel != null && position != appsModel.getLayoutType()) {
            ItemSortingEvent.send(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key that onCreate reads back.
        outState.putInt("ARG_SCROLLY", scrollY);
    }

}
