/*
 * Shows the shared quick-actions panel as a grid and keeps a keyboard-shortcut header above it
 * that moves with the list. onCreateView builds the views, the grid layout manager, the
 * LayoutPresenter helper and the scroll listener. onInitData relies on those objects, so it must
 * run after onCreateView; it wraps the panel in a ShortcutAdapter and borrows SearchFragment's
 * span lookup. The scrollY field is the running list offset, and the header translation, the saved
 * state and the parent's nested scrolling all read it. A static timestamp records when a view was
 * last destroyed and is passed to the time tracker whenever a view is built.
 */
package com.garrobex.blackberrylauncher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.ActionPerformedEvent;
import com.garrobex.blackberrylauncher.events.ClearRequestEvent;
import com.garrobex.blackberrylauncher.events.TargetEvent;
import com.garrobex.blackberrylauncher.items.actions.ViewableCleanup;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.ShortcutAdapter;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.KeyboardShortcutsSettingsActivity;

public class QuickActionsFragment extends BaseTabFragment
        implements LayoutPresenter.ContentCallback, LayoutPresenter.SortCallback
{

    public static final String TAG = "g";

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ShortcutAdapter adapter;
    private ImageView shortcutsIcon;
    private LinearLayout shortcutsContainer;
    private TextView shortcutsTitle;
    private TextView shortcutsSubtitle;
    private View shortcutsDivider;

    /**
     * Shared by every instance. Zero means unset, so the first onCreateView uses the current time,
     * and each onDestroyView stores the destroy time for the next view to report.
     */
    private static long lastShownTime = 0;
    private LayoutPresenter helper;
    /**
     * Sum of every dy seen by onScrolled. The header is translated by its negative, so after
     * scrolling down 120 px the header sits at -120 and leaves the screen with the first rows.
     */
    private int scrollY;

    @Override
    public void onInitData()
    {
        // helper and layoutManager are created in onCreateView, so this method fails if it runs
        // before the view exists.
        final GridPanel actions = LayoutManager.getInstance().getAllQuickActionsPanel();

        adapter = new ShortcutAdapter(actions, this, helper.getObserver());

        // The lookup reads item types from the same panel the adapter shows, so rows of type 996
        // or 998 take the full span count.
        layoutManager.setSpanSizeLookup(new SearchFragment.SearchSpanLookup(actions,
                layoutManager.getSpanCount()));

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void onItemClick(final ViewableAdapter.ViewableHolder holder, final int position)
    {
        // Posts only the target event; this method does not launch the item.
        TargetEvent.post(TargetEvent.Target.TARGET_SHORTCUT_IN_ALL_SHORTCUTS);
    }

    @Override
    public boolean isItemSelectable(final int position)
    {
        // Treats position as a vertical pixel distance to scroll, and reports true whenever the
        // list exists. Before onCreateView it reports false.
        if (recyclerView != null)
        {
            recyclerView.scrollBy(0, position);
            return true;
        }
        return false;
    }

    @Override
    public void loadContent()
    {
        helper.attach(recyclerView);
    }

    @Override
    public boolean onItemLongClick(final ViewableAdapter.ViewableHolder holder,
            final int position)
    {
        // Items of type 996 return false, so the long press is not consumed. Every other child is
        // cast to LauncherItem below.
        final ItemBase listItem = adapter.getItems().getChild(position);
        // Section headers have no long click action
        if (listItem.getItemType() == 996)
        {
            return false;
        }

        final LauncherItem item = (LauncherItem)listItem;
        // The cleanup refresher is attached before the shared long-click handling uses the item.
        item.setRefresher(new ViewableCleanup(item));

        return performItemLongClick(adapter.getItems(), holder, position);
    }

    @Override
    public void releaseContent()
    {
        helper.detach();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Restores the offset so onCreateView can place the header at the saved translation
            // before any scroll event arrives.
            scrollY = savedInstanceState.getInt("ARG_SCROLLY");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("ARG_SCROLLY", scrollY);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_quick_actions, container, false);

        final LauncherPreferences prefs = LauncherPreferences.getInstance(
                LauncherApplication.getAppContext());
        // Both heights are summed into the decoration's top spacing. For example, a 56 px toolbar
        // plus a 72 px shortcut header gives 128 px of space, or only 56 px once the inset is
        // zeroed below.
        final int mShortcutHeight = (int)getResources().getDimension(R.dimen.available_items_toolbar_height);
        int mInsetHeight = (int)getResources().getDimension(R.dimen.dimen_keyboardshortcut_height);

        // Use the current time if lastShownTime is not set yet
        if (lastShownTime == 0)
        {
            lastShownTime = System.currentTimeMillis();
        }

        // Reports the previous destroy time, or the first creation time, each time the view is
        // built.
        LauncherApplication.getTimeTracker().miscSettings.setLastShownTime(lastShownTime);

        ClearRequestEvent.post();

        // Keyboard shortcut header UI elements
          recyclerView = (RecyclerView)view.findViewById(R.id.quick_actions_view);
        shortcutsIcon = (ImageView)view.findViewById(R.id.keyboard_shortcuts_imageview);
        shortcutsContainer = (LinearLayout)view.findViewById(R.id.keyboard_shortcuts_container);
        shortcutsTitle = (TextView)view.findViewById(R.id.keyboard_shortcut_title);
        shortcutsSubtitle = (TextView)view.findViewById(R.id.keyboard_shortcut_subtitle);
        shortcutsDivider = view.findViewById(R.id.keyboard_shortcut_divider);

        recyclerView.setContentDescription(getString(R.string.all_quickactions_panel_content_desc));
        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.config_number_of_desktop_columns));
        recyclerView.setLayoutManager(layoutManager);

        // Setting shortcut for dark theme
        if (prefs.isDarkTheme())
        {
            shortcutsIcon.setImageResource(R.drawable.ic_pkb_shortcut_white);
            shortcutsDivider.setBackgroundResource(R.color.divider_color_dark_theme);
        }

          // Hide the keyboard shortcut header where it does not apply
        if (!LauncherUtils.isSoftKeyboardDevice())
        {
            // -1 is MATCH_PARENT, so the container fills its parent with no margins once its
            // children are hidden.
            final FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(-1, -1);
            layout.setMargins(0, 0, 0, 0);
            shortcutsIcon.setVisibility(View.GONE);
            shortcutsIcon.destroyDrawingCache();
            shortcutsTitle.setVisibility(View.GONE);
            shortcutsTitle.destroyDrawingCache();
            shortcutsSubtitle.setVisibility(View.GONE);
            shortcutsSubtitle.destroyDrawingCache();
            shortcutsDivider.setVisibility(View.GONE);
            shortcutsDivider.destroyDrawingCache();
            shortcutsContainer.setLayoutParams(layout);
            // With the header hidden, no space is reserved for it in the item decoration.
            mInsetHeight = 0;
        }

        final SpacingItemDecoration itemDecoration = new SpacingItemDecoration(
                layoutManager.getSpanCount(),
                mShortcutHeight +
                        mInsetHeight);
        recyclerView.addItemDecoration(itemDecoration);

        // Set the correct Y offset in order to keep shortcuts ui in the proper position.
        shortcutsContainer.setTranslationY(-scrollY);

        // Move the shortcut header along with the scrolling list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState)
            {
                // Guards against a scroll callback that arrives before the container is assigned.
                if (shortcutsContainer == null)
                {
                    return;
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    // Reset the layer back to none when scrolling is over
                    shortcutsContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                else
                {
                    // The hardware layer is set only once per scroll and not on every state
                    // change. It is dropped again when the list goes idle.
                    final int layer = shortcutsContainer.getLayerType();
                    if (layer != View.LAYER_TYPE_HARDWARE)
                    {
                        // Combine the header and content views at the beginning of the scroll.
                        shortcutsContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    // Clearing the pressed state and jumping drawables at the start of a drag
                    // removes the touch highlight from the item under the finger.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    {
                        // Detect only the start of the scroll and stop touch event
                        recyclerView.setPressed(false);
                        recyclerView.jumpDrawablesToCurrentState();
                    }
                }
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy)
            {
                scrollY += dy;

                // Keeps the header locked to the content. The parent must be an
                // AvailableItemsFragment, because the cast below has no fallback.
                shortcutsContainer.setTranslationY(-scrollY);
                // Forward the scroll to the parent fragment
                ((AvailableItemsFragment)getParentFragment()).forwardNestedScroll(dy);
            }
        });

          // onInitData and loadContent both use this helper, so it has to exist before either of
          // them runs.
          helper = new LayoutPresenter();
        helper.setContentCallback(this);
        helper.setSortCallback(this);

        if (LauncherUtils.isSoftKeyboardDevice())
        {
            // The header is clickable only where it is shown; on other devices its views are gone
            // and it has no listener.
            shortcutsContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    ActionPerformedEvent.post("launch_keyboard_settings", ContainerType.ALL_APPS.toString());
                    final Intent intent = new Intent(getActivity(), KeyboardShortcutsSettingsActivity.class);
                    startActivity(intent);
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // The time is stored in the static field so the next view built by any instance reports
        // it.
        super.onDestroyView();

        // Get current date
        lastShownTime = System.currentTimeMillis();
    }
}
