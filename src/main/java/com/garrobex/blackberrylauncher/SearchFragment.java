/*
 * Runs a live search over the all-apps, all-widgets and quick-actions panels and shows the matches
 * as grouped grid rows. Each text change sets query and calls refreshResults. That method drops
 * all pending handler work and posts performSearch, and the same path runs when a source panel
 * reports a change through dataChangeListener. performSearch builds a new panel with a header
 * before each non-empty group, then either a store-search row or a no-result row, and copies it
 * into results. The ShortcutAdapter and SearchSpanLookup both read results. loadContent and
 * releaseContent wire and unwire listeners, and onResume and onPause show and hide the keyboard.
 */
package com.garrobex.blackberrylauncher;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.UserManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.data.AllAppsModel;
import com.garrobex.blackberrylauncher.events.TargetEvent;
import com.garrobex.blackberrylauncher.items.actions.NoOpListRemover;
import com.garrobex.blackberrylauncher.items.actions.NoOpCleanup;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.ShortcutItem;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.MarketIntents;
import com.garrobex.blackberrylauncher.viewable.ShortcutAdapter;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.shortcuts.util.SearchMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchFragment extends BaseLazyFragment
        implements LayoutPresenter.ContentCallback, LayoutPresenter.SortCallback
{
    /**
     * Replaces each bound title with a copy in which every case-insensitive occurrence of the
     * current query is bold.
     */
    private class SearchResultBinder extends ViewableAdapter
    {
        @Override
        public void bindTitle(final TitleHolder holder, final LauncherItem entry,
                final boolean willAnimate)
        {
            super.bindTitle(holder, entry, willAnimate);

            // The title is replaced with the highlighted version only when willAnimate is
            // set; otherwise the base binding stands. Titles without a match are set as plain
            // text.
            if (willAnimate)
            {
                // Highlight the search text in result items
                final SpannableStringBuilder plainText = new SpannableStringBuilder(
                        (entry.getTitle() == null ? "" : entry.getTitle()));
                // An empty query leaves the title with no spans at all.
                if(!query.equals(""))
                {
                    final int length = plainText.length();

                    String lowerCaseText = plainText.toString();
                    lowerCaseText = lowerCaseText.toLowerCase();
                    String upperCaseText = plainText.toString();
                    upperCaseText = upperCaseText.toUpperCase();

                    // Check whether the lower case text keeps the original length
                    final boolean sameLength = lowerCaseText.length() == length;
                    // Case conversion can change a string's length for some characters, which
                    // would shift match indices away from plainText. Lower case is used when it
                    // keeps the length; otherwise upper case is used, and the query is converted
                    // the same way.
                    final String text = sameLength ? lowerCaseText : upperCaseText;

                    // convert search string in the same way of text
                    final String queryString = sameLength ? query.toLowerCase() : query.toUpperCase();

                    // The empty-query check keeps lenSearch above zero, so pos always moves
                    // forward and the loop ends when indexOf returns -1.
                    final int lenSearch = queryString.length();
                    int pos = 0;
                    while (pos >= 0) {
                        pos = text.indexOf(queryString, pos);

                        if (pos >= 0) {
                            // A bold span covers each match. Spans add no characters, so text
                            // and plainText keep the same indices. For "banana" and "an" the
                            // matches at 1 and 3 are both made bold.
                            int matchEnd = Math.min(pos + lenSearch, length);
                            // Both ends are clamped to plainText's length, so a span stays inside
                            // the title even when the converted text is longer than the original.
                            int matchStart = Math.min(pos, length);
                            plainText.setSpan(new StyleSpan(Typeface.BOLD), matchStart,
                                    matchEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            // Skipping the whole match length means overlapping matches are not
                            // found. Searching "aa" in "aaa" bolds only positions 0 to 2.
                            pos += lenSearch; // adjust search position
                        }
                    }
                }

                // The plain-text binding done by super is overwritten with the spanned copy.
                holder.getTitleView().setText(plainText);
            }
        }
    }

    public static final String TAG = "f";
    private static final String ARG_INITIAL_QUERY = "ARG_INITIAL_QUERY";

    private Drawable playStoreIcon;

    private String query;
    private String initialQuery;

    /**
     * Held only while performSearch builds its local result; the copy into results happens after
     * the lock is released.
     */
    private final Object lock = new Object();

    /**
     * Registered on all three source panels in onInitData, so any change to them reruns the
     * current query.
     */
    private Completable dataChangeListener = new Completable()
    {
        @Override
        public void onComplete()
        {
            refreshResults();
        }
    };

    /**
     * Created in onInitData and the only panel the adapter and span lookup read. Its contents are
     * replaced wholesale by copyFrom on every search.
     */
    private GridPanel results;
    private ShortcutAdapter adapter;
    private LayoutPresenter helper;
    private ItemClickHandler clickHandler;

    private GridLayoutManager layoutManager;
    private RecyclerView resultsView;
    private RecyclerView.OnScrollListener scrollListener;
    private EditText searchView;
    private ImageButton backButton;
    private View.OnClickListener backClickListener;
    private ImageButton clearButton;
    private View.OnClickListener clearClickListener;

    private final TextWatcher queryWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                final int count, final int after)
        {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
        {
            String updatedQuery = s.toString();
            // Stops repeated searches when loadContent sets the field back to the unchanged query.
            // The first setText, made while query is still null, does go through and starts a
            // search.
            if (updatedQuery.equals(query))
            {
                return;
            }

            if (updatedQuery.length() > 0)
            {
                // INVISIBLE rather than GONE keeps the button's space, so the field does not
                // change width as text comes and goes.
                clearButton.setVisibility(View.VISIBLE);
            }
            else
            {
                clearButton.setVisibility(View.INVISIBLE);
            }

            query = updatedQuery;
            refreshResults();
        }

        @Override
        public void afterTextChanged(final Editable s)
        {
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment. Searches are posted here
     * rather than run inside the text callback.
     */
    private final Handler handler = new Handler();

    /**
     * The query is stored in the arguments bundle, and onCreate reads it back into initialQuery.
     */
    public static SearchFragment newInstance(final String initialQuery)
    {
        final SearchFragment fragment = new SearchFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_INITIAL_QUERY, initialQuery);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * An empty query leaves result empty, so copyFrom clears the visible results. For example, a
     * query matching two apps and one widget yields the apps header, both apps in sorted order,
     * the widgets header and the widget. The store rows follow if the store icon was loaded.
     */
    private void performSearch(final String query)
    {
        final GridPanel result = new GridPanel.Builder()
                .build();
        synchronized (lock)
        {
            if (query.length() > 0)
            {
                final List<LauncherItem> labeledResult = new ArrayList<>();

                // Add Apps header and apps
                final Set<LauncherItem> matches = new HashSet<>();
                // Apps are gathered in a set first, then copied to a list for sorting, so their
                // order comes only from the comparator.
                final GridPanel allItems = LayoutManager.getInstance().getAllAppsPanel();
                for (ItemBase listEntry : allItems)
                {
                    final LauncherItem item = (LauncherItem)listEntry;
                    // Skip section headers
                    if (item.getItemType() == 996)
                    {
                        continue;
                    }

                    // Skip items without a title
                    final String entryTitle = item.getTitle();
                    if (entryTitle == null)
                    {
                        continue;
                    }

                    // Null titles are skipped above, so the matcher only ever sees a real string.
                    if (SearchMatcher.getInstance().matches(entryTitle, query))
                    {
                        matches.add(item);
                    }
                }

                if(matches.size() > 0)
                {
                    final ShortcutItem appsHeader = new ShortcutItem.ShortcutItemBuilder()
                            .withTitle(LauncherApplication.getAppContext().getString(R.string
                                    .string_available_items_search_result_apps))
                            .build();
                    labeledResult.addAll(matches);
                    final UserManager um = (UserManager)
                            LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
                    // The comparator receives the serial number of the user the process runs as.
                    long userSerialNumber = um.getSerialNumberForUser(Process.myUserHandle());

                    // Always force sorting for search results
                    Collections.sort(labeledResult,
                                     new AllAppsModel.AlphabeticalComparator(userSerialNumber,
                                                                             false));
                    // The header is inserted after sorting, so the comparator never moves it.
                    labeledResult.add(0, appsHeader);
                    result.addAll(labeledResult);
                    labeledResult.clear();
                    // Both collections are emptied so the widget group starts from nothing.
                    matches.clear();
                }

                // Add Widgets header and widgets
                final GridPanel allWidgets = LayoutManager.getInstance().getAllWidgetsPanel();
                // Widgets and shortcuts keep the order of their source panel and are not sorted.
                for (ItemBase listEntry : allWidgets)
                {
                    final LauncherItem item = (LauncherItem)listEntry;
                    // Skip section headers
                    if (item.getItemType() == 996)
                    {
                        continue;
                    }

                    // Skip items without a title
                    final String entryTitle = item.getTitle();
                    if (entryTitle == null)
                    {
                        continue;
                    }

                    if (SearchMatcher.getInstance().matches(entryTitle, query))
                    {
                        matches.add(item);
                        labeledResult.add(item);
                    }
                }

                if(labeledResult.size() > 0)
                {
                    final ShortcutItem widgetsHeader = new ShortcutItem.ShortcutItemBuilder()
                            .withTitle(LauncherApplication.getAppContext().getString(R.string
                                    .string_available_items_search_result_widgets))
                            .build();
                    labeledResult.add(0, widgetsHeader);
                    result.addAll(labeledResult);
                    // Cleared so the shortcut group only holds its own matches; a leftover list
                    // would repeat widgets under the shortcuts header.
                    labeledResult.clear();
                }

                // Add Shortcuts header and shortcuts
                final GridPanel allShortcuts = LayoutManager.getInstance().getAllQuickActionsPanel();
                for (ItemBase listEntry : allShortcuts)
                {
                    final LauncherItem item = (LauncherItem)listEntry;
                    // Skip section headers
                    if (item.getItemType() == 996)
                    {
                        continue;
                    }

                    // Skip items without a title
                    final String entryTitle = item.getTitle();
                    if (entryTitle == null)
                    {
                        continue;
                    }

                    if (SearchMatcher.getInstance().matches(entryTitle, query))
                    {
                        matches.add(item);
                        labeledResult.add(item);
                    }
                }

                if(labeledResult.size() > 0)
                {
                    final ShortcutItem shortcutsHeader = new ShortcutItem.ShortcutItemBuilder()
                            .withTitle(LauncherApplication.getAppContext().getString(R.string
                                    .string_available_items_search_result_shortcuts))
                            .build();
                    labeledResult.add(0, shortcutsHeader);
                    // A header is added only when at least one shortcut matched, the same rule as
                    // the other two groups.
                    result.addAll(labeledResult);
                }

                  // Still no result found to be displayed.
                boolean noResultInGooglePlay = (result.getChildCount() == 0);

                // Construct Google play Icon and label if play store is installed.
                if (playStoreIcon != null)
                {
                    // The store rows exist only when onCreate loaded the store icon. Their
                    // presence counts as a result, so the no-result row is then skipped.
                    final Intent playSearchIntent = MarketIntents.createMarketSearchIntent(query, null);
                    // The current query is formatted into the label, so the row names the text
                    // that will be searched in the store.
                    final String title = String.format(LauncherApplication.getAppContext().getString(R.string.string_available_items_search_play_store_label),
                            query);
                    final Shortcut launchPlayStore = new Shortcut.Builder()
                            .withTitle(title)
                            .withIcon(playStoreIcon)
                            .setIntent(playSearchIntent)
                            .build();
                    // The store row gets a no-op refresher, unlike the long-pressed items that get
                    // a cleanup refresher.
                    launchPlayStore.setRefresher(new NoOpCleanup());
                    final ShortcutItem searchInGooglePlayHeader = new ShortcutItem.ShortcutItemBuilder()
                            .withTitle(LauncherApplication.getAppContext().getString(R.string
                                    .string_available_items_search_result_search_play_store))
                            .build();
                    result.addViewable(searchInGooglePlayHeader);
                    result.addViewable(launchPlayStore);

                    noResultInGooglePlay = false;
                }

                // Reached only when no group matched and no store row was added, so exactly one
                // no-result row is shown.
                if (noResultInGooglePlay)
                {
                    final ShortcutItem noResultHeader = new ShortcutItem.ShortcutItemBuilder()
                            .withTitle(LauncherApplication.getAppContext().getString(R.string.string_available_items_search_no_result))
                            .build();
                    result.addViewable(noResultHeader);
                }
            }
        }

        // Replaces the contents of the shared results panel, which the adapter and span lookup
        // both read.
        results.copyFrom(result);
    }

    /**
     * Does nothing without an activity or on devices without a soft keyboard. Resize mode shrinks
     * the grid above the keyboard, and pan mode moves the window instead.
     */
    private void setKeyboardVisible(final boolean visible)
    {
        final Activity activity = getActivity();
        if ((activity == null) || !LauncherUtils.isSoftKeyboardDevice())
        {
            return;
        }

        if (visible)
        {
            // Resize the window for the keyboard
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        else
        {
            // Pan the window for the keyboard
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Skipped until onInitData has created results and a query has been set.
     */
    private void refreshResults()
    {
        // The handler should always exist
        if ((handler != null) && (results != null) && (query != null))
        {
            // Pending searches are removed first, so a burst of edits such as "a", "ab", "abc"
            // made before the handler runs leaves one search. That search reads query when it runs
            // and so uses "abc".
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    performSearch(query);
                }
            });
        }
    }

    /**
     * Hides the keyboard first, then pops the back stack 300 ms later, and only if the fragment is
     * still resumed at that point.
     */
    private void closeSearch()
    {
        LauncherUtils.hideKeyboard(searchView);

        final View view = getView();
        if (view != null)
        {
            view.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    final Activity activity = getActivity();
                    if ((activity != null) && isResumed())
                    {
                        final FragmentManager fragmentManager =
                                activity.getFragmentManager();
                        if (fragmentManager != null)
                        {
                            fragmentManager.popBackStack();
                        }
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onInitData()
    {
        Logger.debugCaller();
        final PanelCollection searchPanels = new PanelCollection.Builder(ContainerType.SEARCH)
                .build();

        // The results panel goes into a SEARCH collection and uses NoOpListRemover as its layout
        // policy.
        results = new GridPanel.Builder()
                .setLayoutPolicy(new NoOpListRemover())
                .build();
        searchPanels.addPanel(results);

        // helper is created in onCreateView, so this must run after the view exists.
        adapter = new ShortcutAdapter(results, this,
                new SearchResultBinder(), helper.getObserver());
        layoutManager.setSpanSizeLookup(new SearchSpanLookup(results,
                layoutManager.getSpanCount()));
        resultsView.setAdapter(adapter);

        // Listen to data changes on any model sections
        final LayoutManager layoutManager = LayoutManager.getInstance();
        layoutManager.getAllAppsPanel().addListener(dataChangeListener);
        layoutManager.getAllWidgetsPanel().addListener(dataChangeListener);
        layoutManager.getAllQuickActionsPanel().addListener(dataChangeListener);
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void onItemClick(final ViewableAdapter.ViewableHolder holder, final int position)
    {
        // Type 0 posts its event and is launched through the click handler. Types 998 and 997 only
        // post events, and any other type does nothing here.
        final ItemBase listItem = adapter.getItems().getChild(position);
        if (listItem.getItemType() == 0)
        {
            TargetEvent.post(TargetEvent.Target.TARGET_APP_IN_ALL_APPS);
            clickHandler.handleClick(adapter.getItems(), holder, position);
        }
        else if (listItem.getItemType() == 998)
        {
            TargetEvent.post(TargetEvent.Target.TARGET_WIDGET_IN_ALL_WIDGETS);
        }
        else if (listItem.getItemType() == 997)
        {
            TargetEvent.post(TargetEvent.Target.TARGET_SHORTCUT_IN_ALL_SHORTCUTS);
        }
    }

    @Override
    public boolean onItemLongClick(final ViewableAdapter.ViewableHolder holder,
            final int position)
    {
        // If the click handler takes the long press, the return transition is cleared and the
        // search closes.
        final boolean result = clickHandler.handleLongClick(adapter.getItems(), holder,
                position, false);
        if (result)
        {
            // Drop the return transition before closing the search
            setReturnTransition(null);
            closeSearch();
        }

        return result;
    }

    @Override
    public boolean allowsSelection()
    {
        return true;
    }

    @Override
    public void loadContent()
    {
        resultsView.setOnScrollListener(scrollListener);
        backButton.setOnClickListener(backClickListener);
        clearButton.setOnClickListener(clearClickListener);

        searchView.addTextChangedListener(queryWatcher);
        // A live query takes precedence over the initial one. setText fires queryWatcher, which
        // runs the search, and the cursor is placed after the last character.
        if (query != null)
        {
            searchView.setText(query);
            searchView.setSelection(query.length());
        }
        else if (initialQuery != null)
        {
            // set query in the EditText
            searchView.setText(initialQuery);
            searchView.setSelection(initialQuery.length());
        }
        helper.attach(resultsView);
    }

    @Override
    public void releaseContent()
    {
        // Undoes each listener set in loadContent, so no callbacks reach views while content is
        // released.
        resultsView.setOnScrollListener(null);
        backButton.setOnClickListener(null);
        clearButton.setOnClickListener(null);
        searchView.removeTextChangedListener(queryWatcher);
        helper.detach();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        Logger.debugCaller();
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            initialQuery = getArguments().getString(ARG_INITIAL_QUERY);
        }

        if (savedInstanceState != null)
        {
            // Saved state replaces the argument value, because onSaveInstanceState stores the live
            // query under the same key.
            initialQuery = savedInstanceState.getString(ARG_INITIAL_QUERY);
        }

        try
        {
            // If the store package is missing, playStoreIcon stays null and performSearch adds no
            // store rows.
            playStoreIcon = IconManager.getInstance()
                    .getBadgedIcon(getActivity().getPackageManager().getApplicationIcon(
                            "com.android.vending"));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.debugMessage("Google Play store app not found, ignore search from app store.");
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        Logger.debugCaller();

        final View view = inflater.inflate(R.layout.fragment_search, container, false);

          // Set up the grid layout for search items
        resultsView = (RecyclerView)view.findViewById(R.id.search_result);
        resultsView.setContentDescription("search");
        helper = new LayoutPresenter();
        helper.setContentCallback(this);
        helper.setSortCallback(this);
        // Clears any recycled views left from an earlier view before the new adapter is attached.
        resultsView.getRecycledViewPool().clear();

        layoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.config_number_of_desktop_columns));
        resultsView.setLayoutManager(layoutManager);
        scrollListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                // Hide the keyboard when the user starts dragging
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                {
                    // At the start of a drag this clears the press highlight, drops focus from the
                    // field and hides the keyboard, so more of the results can be seen.
                    recyclerView.setPressed(false);
                    recyclerView.jumpDrawablesToCurrentState();
                    searchView.clearFocus();
                    LauncherUtils.hideKeyboard(searchView);
                }
            }
        };

        searchView = (EditText)view.findViewById(R.id.search_view);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                    final KeyEvent event)
            {
                // The GO action or Enter launches the first result. One leading type 996 entry is
                // skipped, so for a header followed by app A, position 1 is used and app A is
                // clicked.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()))
                {
                    int position = 0;
                    ItemBase listEntry = results.getChild(position);

                    // Skip a leading section header
                    if (listEntry != null && listEntry.getItemType() == 996)
                    {
                        position = 1;
                        listEntry = results.getChild(position);
                    }

                    // An empty result list returns false, which leaves the editor action
                    // unhandled.
                    if (listEntry == null)
                    {
                        return false;
                    }

                    // Check for apps
                    if (listEntry.getItemType() == 0)
                    {
                        // Find the view holder to perform the click
                        final RecyclerView.ViewHolder holder = resultsView.findViewHolderForAdapterPosition(position);
                        // No holder exists when the row is not laid out, and then the key falls
                        // through and returns false.
                        if (holder != null)
                        {
                            final View view = holder.itemView;
                            final Shortcut item = (Shortcut) listEntry;
                            item.performClick(view);
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        backButton = (ImageButton)view.findViewById(R.id.search_back_button);
        backClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                closeSearch();
            }
        };

        clearButton = (ImageButton)view.findViewById(R.id.search_clear_button);
        clearClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Clearing the text goes through queryWatcher: query becomes empty, the clear
                // button hides, and the next search empties results.
                searchView.setText("");
            }
        };

        // The click handler is given the fragment manager and this fragment's tag for the actions
        // it performs.
        clickHandler = new ItemClickHandler(getActivity().getFragmentManager(), TAG);

        // Making the root focusable lets focus leave the search field, for example when a drag
        // clears it.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        Logger.debugCaller();
        // Removes dataChangeListener from each panel that still exists, so panel changes stop
        // posting searches once the view is gone.
        final LayoutManager layoutManager = LayoutManager.getInstance();

        final GridPanel allApps = layoutManager.getAllAppsPanel();
        if (allApps != null)
        {
            allApps.removeListener(dataChangeListener);
        }

        final GridPanel allWidgets = layoutManager.getAllWidgetsPanel();
        if (allWidgets != null)
        {
            allWidgets.removeListener(dataChangeListener);
        }

        final GridPanel allShortcuts = layoutManager.getAllQuickActionsPanel();
        if (allShortcuts != null)
        {
            allShortcuts.removeListener(dataChangeListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        Logger.debugCaller();
        // Focus is cleared and the keyboard hidden before super.onPause; pan mode is set
        // afterwards.
        searchView.clearFocus();
        LauncherUtils.hideKeyboard(searchView);

        super.onPause();
        setKeyboardVisible(false);
    }

    @Override
    public void onResume()
    {
        Logger.debugCaller();
        super.onResume();
        // Focus is requested at once, but the keyboard is shown 300 ms later through the view.
        // Resize mode is set immediately.
        searchView.requestFocus();
        // Show the keyboard after a short delay.
        final View view = getView();
        if (view != null)
        {
            view.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    LauncherUtils.showKeyboard(searchView);
                }
            }, 300);
        }
        setKeyboardVisible(true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The current query is saved as the initial query, so after recreation it is set back into
        // the field by loadContent.
        outState.putString(ARG_INITIAL_QUERY, query);
    }

    // Items of type 996 and 998 span the whole row
    static class SearchSpanLookup extends GridLayoutManager.SpanSizeLookup
    {
        private final GridPanel items;
        private final int spanCount;

        public SearchSpanLookup(final GridPanel items, final int spanCount)
        {
            this.items = items;
            this.spanCount = spanCount;
        }

        @Override
        public int getSpanSize(final int position)
        {
            // A missing panel or a position with no child falls back to a single span.
            if (items == null)
            {
                return 1;
            }

            final ItemBase listItem = items.getChild(position);
            if (listItem == null)
            {
                return 1;
            }

            if (listItem.getItemType() == 996 ||
                    listItem.getItemType() == 998)
            {
                // For example, with four columns an item of type 996 takes all four spans and
                // fills its row.
                return spanCount;
            }

            return 1;
        }
    }
}
