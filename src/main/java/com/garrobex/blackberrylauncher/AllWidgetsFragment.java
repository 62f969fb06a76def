/*
 * Shows the all-widgets panel from the shared LayoutManager model in a vertical staggered grid
 * inside a parent AvailableItemsFragment. onCreateView builds the RecyclerView, its layout manager
 * and a LayoutPresenter that calls back into this fragment. onInitData then wraps the panel in a
 * GridShortcutAdapter. loadContent and releaseContent attach and detach the presenter. Vertical
 * scrolls go to the parent fragment, and a long click goes to the base tab's shared handling with
 * the adapter's items.
 */
package com.garrobex.blackberrylauncher;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.events.TargetEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.GridShortcutAdapter;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;
import com.garrobex.common.LauncherApplication;

/**
 * Lists all the available widgets.
 */
public class AllWidgetsFragment extends BaseTabFragment
        implements LayoutPresenter.ContentCallback, LayoutPresenter.SortCallback {
    public static final String TAG = "h";

    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private GridShortcutAdapter adapter;
    private LayoutPresenter presenter;

    @Override
    public void onInitData() {
        // Requires onCreateView to have run first: the adapter is built with layoutManager and
        // presenter, which are only set there, and is installed on recyclerView.
        GridPanel panel = LayoutManager.getInstance().getAllWidgetsPanel();
        adapter = new GridShortcutAdapter(
                panel,
                layoutManager,
                this,
                presenter.getObserver());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(ViewableAdapter.ViewableHolder viewableHolder, int i) {
        // Every click posts the same target event; the holder and position are not used.
        TargetEvent.post(TargetEvent.Target.TARGET_WIDGET_IN_ALL_WIDGETS);
    }

    @Override
    public boolean isItemSelectable(int step) {
        // Scrolls the list vertically by step pixels and reports true; returns false with no
        // effect when the view has not been created yet.
        boolean b = false;
        if (recyclerView != null) {
            recyclerView.scrollBy(0, step);
            b = true;
        }
        return b;
    }

    @Override
    public void loadContent() {
        // Attaching the presenter to the list starts its content; releaseContent undoes this with
        // detach.
        presenter.attach(recyclerView);
    }

    @Override
    public boolean onItemLongClick(ViewableAdapter.ViewableHolder viewableHolder, int i) {
        // adapter is null until onInitData runs, so a long click is only handled once data has
        // been initialised.
        return performItemLongClick(adapter.getItems(), viewableHolder, i);
    }

    @Override
    public void releaseContent() {
        presenter.detach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widgets, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.widgets_view);
        // The column count comes from a resource integer, so it can vary by configuration; items
        // stack vertically within those columns.
        layoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.config_number_of_available_widgets_columns), StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The decoration receives the column count and the toolbar height, converted from a
        // dimension to whole pixels by truncation.
        recyclerView.addItemDecoration(new SpacingItemDecoration(layoutManager.getSpanCount(), (int) getResources().getDimension(R.dimen.available_items_toolbar_height)));
        // A null animator turns off item change and move animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setContentDescription(LauncherApplication.getAppContext().getResources().
                getString(R.string.all_widgets_panel_content_desc));

        // The presenter is created here, before onInitData reads its observer.
        presenter = new LayoutPresenter();
        presenter.setContentCallback(this);
        presenter.setSortCallback(this);
        // The cast requires the parent fragment to be an AvailableItemsFragment, or a
        // ClassCastException is thrown on scroll; each vertical delta dy is passed on for nested
        // scrolling.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                ((AvailableItemsFragment) getParentFragment()).forwardNestedScroll(dy);
            }
        });


        return view;
    }
}
