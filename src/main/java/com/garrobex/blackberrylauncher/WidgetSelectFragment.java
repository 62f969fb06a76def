/*
 * Lists the widget providers of one shortcut's app and lets the user pick one to bind to that
 * shortcut. newInstance stores the shortcut id in the arguments and onCreate reads it back.
 * onCreateView builds the toolbar, grid and presenter only for a positive id. onInitData, which
 * runs later, filters all widget providers by the shortcut's package and user profile. It also
 * listens on the shortcut's parent panel so the screen closes when the shortcut loses its widgets,
 * and onDestroyView removes that listener. A click pops this fragment and then asks MainActivity
 * to bind the chosen widget.
 */
package com.garrobex.blackberrylauncher;

import android.app.FragmentManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.GridShortcutAdapter;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

public class WidgetSelectFragment extends BaseTabFragment implements LayoutPresenter.ContentCallback {

    public static final String TAG = "ba";

    /**
     * Runs when the parent panel reports a finished change. It acts only when the shortcut no
     * longer has widgets and the fragment is resumed.
     */
    private Completable widgetChangeListener = new Completable() {

        @Override
        public void onComplete() {
            if (!shortcut.hasWidgets()) {
                Logger.debugMessage("The shortcut has not Widget associated.");
                if (isResumed()) {
                    final FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        // The pop is posted through the list view so it runs later on the UI
                        // thread instead of inside the panel's listener callback.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                fragmentManager.popBackStack();
                            }
                        });
                    } else {
                        Logger.debugMessage("No fragment manager found, ignore the change it.");
                    }
                }
            }
        }
    };

    /**
     * The id is the only argument. onCreate reads it back, and onCreateView rejects ids that are
     * not positive.
     */
    public static WidgetSelectFragment newInstance(long shortcutId) {
        WidgetSelectFragment fragment = new WidgetSelectFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_SHORTCUT_ID", shortcutId);
        fragment.setArguments(args);
        return fragment;
    }

    private Shortcut shortcut;
    private long shortcutId;

    private GridShortcutAdapter widgetAdapter;
    private RecyclerView recyclerView;
    private LayoutPresenter presenter;
    private StaggeredGridLayoutManager layoutManager;

    @Override
    public void onInitData() {
        // The lookup may return null. Selection only proceeds when the shortcut, its intent
        // component and a widget provider of its app are all present.
        shortcut = (Shortcut) LayoutManager.getInstance().getItemById(shortcutId);
        if (shortcut != null && shortcut.getIntent() != null && shortcut.getIntent().getComponent() != null
                && shortcut.hasWidgets()) {
            // Starts empty and collects only the matching providers.
            GridPanel searchResults = new GridPanel.Builder().build();
            String packageName = shortcut.getIntent().getComponent().getPackageName();
            UserManager userManager = (UserManager) getActivity().getSystemService(Context.USER_SERVICE);
            for (LauncherItem item : LayoutManager.getInstance().getAllWidgetsPanel()) {
                // Every entry of the widgets panel is cast to a WidgetProviderItem.
                WidgetProviderItem provItem = (WidgetProviderItem) item;
                AppWidgetProviderInfo providerInfo = provItem.getProviderInfo();
                ComponentName provider = providerInfo.provider;
                // Filter the widget of the shortcut.
                if (userManager.getSerialNumberForUser(providerInfo.getProfile()) == shortcut.getUserSerial() &&
                        provider.getPackageName().equals(packageName)) {
                    searchResults.addViewable(item);
                }
            }

            // Uses the layout manager and presenter created in onCreateView, so this method
            // depends on that view having been built with a valid id.
            widgetAdapter = new GridShortcutAdapter(searchResults, layoutManager, this, presenter.getObserver());
            recyclerView.setAdapter(widgetAdapter);

            if (shortcut.getParent() != null) {
                // Close the widget selection when the parent has changed.
                ((GridPanel) shortcut.getParent()).addListener(widgetChangeListener);
            }


        } else {
            Logger.warnMessage("Invalid shortcut to select a widget, shortcutId=" + shortcutId);
        }
    }

    /**
     * Closes this fragment and forwards the selected widget to the hosting activity.
     *
     * @param viewableHolder The holder of the selected widget.
     * @param widgetpos The position in the adapter of the selected widget.
     */
    @Override
    public void onItemClick(ViewableAdapter.ViewableHolder viewableHolder, int widgetpos) {
        // The widget and the activity are both read before the pop. Once the fragment is removed,
        // its adapter view may be gone and it may no longer have an activity.
        final WidgetProviderItem widget = (WidgetProviderItem) widgetAdapter.getItems().getViewable(widgetpos);
        final MainActivity activity = (MainActivity) this.getActivity();
        this.getFragmentManager().popBackStackImmediate();

        // The bind is posted so it runs after the back stack change has finished.
        activity.postRunnable(new Runnable() {
            @Override
            public void run() {
                activity.bindWidgetToShortcut(shortcut, widget);
            }
        });
    }

    @Override
    public void loadContent() {
        presenter.attach(recyclerView);
    }

    @Override
    public void releaseContent() {
        presenter.detach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the id stays 0, which onCreateView treats as invalid.
        if (getArguments() != null) {
            shortcutId = getArguments().getLong("ARG_SHORTCUT_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only positive ids build the screen. Otherwise no view is created and the presenter and
        // list fields stay unset.
        if (shortcutId > 0) {
            View view = inflater.inflate(R.layout.fragment_widget_select, container, false);
            Toolbar toolbarView = (Toolbar) view.findViewById(R.id.toolbar);
            toolbarView.inflateMenu(R.menu.menu_widget_selection);
            toolbarView.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_disable_widget_popup:
                            // The shortcut is hidden, then the change is saved through an
                            // new editor, and only then is the screen closed.
                            shortcut.setVisible(false);
                            ItemModelEditor itemModelEditor = LayoutManager.getInstance().createEditor();
                            itemModelEditor.updateItem(shortcut);
                            itemModelEditor.commit();
                            getFragmentManager().popBackStackImmediate();
                            return true;
                        default:
                            return false;

                    }
                }
            });
            recyclerView = (RecyclerView) view.findViewById(R.id.widgets_view);
            // The number of columns comes from a resource. The grid is vertical, and its items can
            // have different heights.
            layoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.config_number_of_available_widgets_columns), StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setContentDescription(LauncherApplication.getAppContext().getResources().getString(R.string.widget_selection_panel_content_desc));
            presenter = new LayoutPresenter();
            presenter.setContentCallback(this);
            return view;
        } else {
            Logger.warnMessage("Invalid data to select widgets for a shortcut, id=" + shortcutId);
            // Returning null means the fragment has no view.
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        // Stop listening for changes of the parent panel.
        if (shortcut != null) {
            // The parent is treated as a GridPanel, the same type that the listener was added to
            // in onInitData.
            GridPanel parentPanel = (GridPanel) shortcut.getParent();
            if (parentPanel != null) {
                parentPanel.removeListener(widgetChangeListener);
            }
        }
        super.onDestroyView();
    }
}
