/*
 * Lists the shortcuts for one key modifier, which is read from the fragment arguments. Loader 0
 * delivers the items, which are sorted by key and handed to a ShortcutAdapter. Tapping an assigned
 * entry slides open that row's action group and records it in mSelectedPosition. Any row that was
 * open before is closed again. A static throttle flag ignores further taps until the slide
 * animation ends. Row buttons run, delete or edit the selected shortcut, or open a permission
 * request. On resume the list is reloaded and the fragment registers on the event bus, and on
 * pause it leaves the bus again.
 */
package com.garrobex.shortcuts.keyboard.list;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.permissions.OptionalPermissionRequestingActivity;
import com.garrobex.common.permissions.PermissionRequest;
import com.garrobex.shortcuts.KeyboardShortcutsSettingsActivity;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.events.ResetEvent;
import com.garrobex.shortcuts.events.ShortcutAddEvent;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.picker.ShortcutEntrySuggestionPicker;
import com.garrobex.shortcuts.util.ShortcutIntents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShortcutListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Static, so it is shared by every instance of this fragment, such as one per pager page. It
     * is set when a tap starts an animation and cleared in AnimationEndListener.onAnimationEnd.
     * While it is set, taps on assigned entries are consumed and do nothing.
     */
    private static Boolean mThrottling = false;
    private static final String LOG_TAG = KeyboardShortcutsSettingsActivity.class.getSimpleName();
    private ShortcutAdapter adapter;
    /**
     * Set in onCreate from the arguments and passed to ShortcutLoader, so onCreate must run before
     * the loader is created.
     */
    private KeyModifier shortcutType;
    /**
     * Mirrors the adapter's unassigned-only filter; toggleFilter flips both together, and it is
     * used only to choose the menu icon.
     */
    private boolean isUnassignedFilterEnabled = false;
    /**
     * Adapter position of the row whose action group is open, or -1 when none is open. Every
     * row-button action does nothing while it is -1.
     */
    private int mSelectedPosition = -1;
    /**
     * Scroll state saved in onSaveInstanceState or read back from the bundle in onViewCreated. It
     * is applied once after the next load and then cleared.
     */
    private Parcelable mListState;

    public ShortcutListFragment() {
    }

    private void toggleFilter(MenuItem menuItem) {
        adapter.toggleUnassignedOnly();
        isUnassignedFilterEnabled = !isUnassignedFilterEnabled;
        updateFilterIcon(menuItem);
    }

    private void animateGroup(View view) {

        ViewGroup actionContainer = (ViewGroup) view.findViewById(R.id.shortcut_action_group);

        // Each slide reports its end to AnimationEndListener, which is what lifts the tap
        // throttle.
        SlideAnimation animation = new SlideAnimation(actionContainer, 250);
        animation.setAnimationListener(new AnimationEndListener());

        actionContainer.startAnimation(animation);
    }

    /**
     * Shared by taps on unassigned entries and by the edit button. The picker receives edit mode,
     * the key character and the modifier's enum name as extras.
     */
    private void openShortcutEditor(ShortcutEntry shortcut) {
        Intent editIntent = new Intent(this.getActivity(), ShortcutEntrySuggestionPicker.class);
        editIntent.putExtra("com.garrobex.shortcuts.IS_EDIT_MODE", true);
        editIntent.putExtra("com.garrobex.shortcuts.KEY", shortcut.key);
        editIntent.putExtra("com.garrobex.shortcuts.KEY_MODIFIER", shortcut.keyType.name());
        ShortcutIntents.startActivitySafely(this.getActivity(), editIntent);
    }

    /**
     * Tags that are not a PermissionRequest are ignored.
     */
    private void openPermissionRequest(Object tag) {

        if(tag instanceof PermissionRequest) {
            Intent permIntent = new Intent(LauncherApplication.getAppContext(), OptionalPermissionRequestingActivity.class);
            permIntent.putExtra("feature_permission_info", (PermissionRequest) tag);
            ShortcutIntents.startActivitySafely(this.getActivity(), permIntent);
        }
    }

    /**
     * A null item is skipped. The icon shows the filter state and is tinted white on the dark
     * theme and black otherwise.
     */
    private void updateFilterIcon(MenuItem menuItem) {
        if(menuItem != null) {
            if(isUnassignedFilterEnabled) menuItem.setIcon(R.drawable.ic_unfilter);
            else menuItem.setIcon(R.drawable.ic_filter);

            Drawable drawable = menuItem.getIcon();
            if(drawable != null) {
                if(LauncherPreferences.getInstance(getActivity()).isDarkTheme()) {
                    drawable.setTint(Color.WHITE);
                } else {
                    drawable.setTint(Color.BLACK);
                }
            }
        }
    }

    /**
     * When the launch succeeds, the row stays selected. When launchKeyboardShortcut returns false,
     * a toast is shown, a ShortcutAddEvent carrying the entry is posted and the selection is
     * cleared.
     */
    private void performAction(){
        if(mSelectedPosition != -1) {
            ShortcutItem shortcut = adapter.itemAt(mSelectedPosition);
            Log.d(LOG_TAG, "Executing action for key " + shortcut.shortcut.key + " and modifier " + shortcut.shortcut.keyType);
            if(!ShortcutIntents.launchKeyboardShortcut(getActivity(), shortcut.shortcut)){
                Toast.makeText(getActivity(), getString(R.string.toast_invalid_shortcut_removed), Toast.LENGTH_LONG).show();
                ShortcutAddEvent.post(shortcut.shortcut);
                mSelectedPosition = -1;
            }
        }
    }

    /**
     * Shows a toast with the key, posts a ShortcutAddEvent carrying the entry and clears the
     * selection. The list itself is not changed here.
     */
    private void deleteSelectedShortcut() {

        if(mSelectedPosition != -1) {
            ShortcutItem shortcut = adapter.itemAt(mSelectedPosition);

            Log.d(LOG_TAG, "Deleting shortcut for key " + shortcut.shortcut.key + " and modifier " + shortcut.shortcut.keyType);
            Toast.makeText(this.getActivity(), getString(R.string.toast_shortcut_deleted, String.valueOf(shortcut.shortcut.key)), Toast.LENGTH_LONG).show();
            ShortcutAddEvent.post(shortcut.shortcut);
            mSelectedPosition = -1;
        }
    }

    private void editSelectedShortcut() {
        if(mSelectedPosition != -1) {
            ShortcutItem shortcut = adapter.itemAt(mSelectedPosition);

            Log.d(LOG_TAG, "Editing shortcut for key " + shortcut.shortcut.key + " and modifier " + shortcut.shortcut.keyType);
            openShortcutEditor(shortcut.shortcut);
        }
    }

    /**
     * Maps an adapter position to a visible child view, or returns null when that row is off
     * screen. For example, with the first visible position at 10 and 5 children, positions 10 to
     * 14 are shown. Index 12 returns child 2, while index 9 or 15 returns null.
     */
    public View getChildViewAt(int index, ListView listView) {
        final int firstChildPosition  = listView.getFirstVisiblePosition();
        int wantedChild = index - firstChildPosition;

        int lastChildIndex = listView.getChildCount() + listView.getFirstVisiblePosition() - 1;


        if (index < listView.getFirstVisiblePosition() || index > lastChildIndex ) {
            return null;
        } else {
            return listView.getChildAt(wantedChild);
        }
    }

    public void onShortcutsLoaded(Loader<List<ShortcutItem>> loader, List<ShortcutItem> keys)
    {
        // Sorts by key character only. Collections.sort is stable, so entries that share a key
        // keep the order the loader gave them.
        Collections.sort(keys, new Comparator<ShortcutItem>() {
            @Override
            public int compare(ShortcutItem g1, ShortcutItem g2) {
                return Character.compare(g1.shortcut.key, g2.shortcut.key);
            }
        });

        // Freshly loaded items start with the flag set to true. Clearing it on the item at the
        // remembered position keeps that row's action group open across a reload; an out-of-range
        // position is skipped.
        if(mSelectedPosition != -1 && mSelectedPosition < keys.size()) {
            keys.get(mSelectedPosition).setSelected(false);
        }

        adapter.setItems(keys);
        ListView view = getListView();

        // The saved scroll state can only be applied once the adapter holds items, so it is
        // applied here and then dropped.
        if(mListState != null) {
            view.onRestoreInstanceState(mListState);
            mListState = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.shortcutType = KeyModifier.fromBundle(this.getArguments());
        this.setHasOptionsMenu(true);
        // Row buttons report to ButtonClickListener through the adapter.
        adapter = new ShortcutAdapter(this.getActivity(), new ButtonClickListener());
        this.setListAdapter(adapter);
    }

    @Override
    public Loader<List<ShortcutItem>> onCreateLoader(int id, Bundle args) {
        return new ShortcutLoader(getActivity(), this.shortcutType);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.shortcuts_list_menu, menu);
        updateFilterIcon(menu.findItem(R.id.action_toggle_list_filtering));
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ResetEvent event) {
        // A ResetEvent forces loader 0 to reload, so the list picks up changed shortcuts.
        this.getLoaderManager().getLoader(0).forceLoad();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onShortcutsLoaded(loader, (List<ShortcutItem>)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the adapter so it keeps no items from a loader that has been reset.
        adapter.setItems(new ArrayList<ShortcutItem>());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_toggle_list_filtering:
                this.toggleFilter(item);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // getLoader(0) relies on initLoader having run in onViewCreated, which comes before both
        // onResume and onPause.
        this.getLoaderManager().getLoader(0).cancelLoad();
        LauncherApplication.getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the fragment resumes, so changes made in the editor or picker show up
        // on return.
        this.getLoaderManager().getLoader(0).forceLoad();
        LauncherApplication.getEventBus().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also kept in the field, so a load arriving before the view is rebuilt can restore it.
        mListState = getListView().onSaveInstanceState();
        outState.putParcelable("com.garrobex.blackberrylauncher.LIST_STATE_KEY", mListState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        // Only a recreated fragment has saved scroll state to read back.
        if (savedInstanceState != null) {/*check if the serialized store is available*/
            mListState = savedInstanceState.getParcelable("com.garrobex.blackberrylauncher.LIST_STATE_KEY");
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // With items unable to take focus, a row tap reaches the list's item click listener rather
        // than a child view.
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new ItemClickListener());

        ViewCompat.setNestedScrollingEnabled(listView, true);
        this.getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Trace of taps: with nothing selected, tapping row 3 flips its flag to false and sets the
     * position to 3. Tapping row 5 next flips row 5's flag, resets row 3 to true, animates row 3
     * if it is visible and sets the position to 5. Tapping row 5 again leaves its flag at true and
     * sets the position to -1.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ShortcutItem item = (ShortcutItem) getListView().getItemAtPosition(position);
            ShortcutEntry entry = item.shortcut;

            // Unassigned entries have no actions to show, so a tap opens the editor for them
            // instead.
            if (entry.shortcutType != ShortcutType.UNASSIGNED) {
                // Consume tapped even if it is throttled
                if (mThrottling) {
                    Log.d(LOG_TAG, "Throttling press on key " + entry.key);
                    return;
                }

                // Toggle selection only when not throttled
                boolean isSelected = !item.isSelected();
                item.setSelected(isSelected);

                synchronized (mThrottling) {
                    if (!mThrottling) {
                        mThrottling = true;
                    }
                }
                animateGroup(view);
                // The previously open row is closed by resetting its flag and animating its view.
                // Its view is null when it is scrolled off screen, so no animation runs then.
                if (mSelectedPosition != -1) {
                    ShortcutItem previousItem = adapter.itemAt(mSelectedPosition);
                    View previousView = getChildViewAt(mSelectedPosition, getListView());
                    previousItem.setSelected(true);
                    if (previousView != null) {
                        animateGroup(previousView);
                    }

                    if (mSelectedPosition != position) {
                        mSelectedPosition = position;
                    } else {
                        mSelectedPosition = -1;
                    }
                } else {
                    mSelectedPosition = position;
                }
            } else {
                openShortcutEditor(entry);
            }
        }
    }

    /**
     * Only the end of an animation matters here: it re-enables taps for all instances.
     */
    private class AnimationEndListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            synchronized (mThrottling) {
                mThrottling = false;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Dispatches on the view id. The reveal_details button passes its view tag, which is expected
     * to hold a PermissionRequest.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            switch(view.getId()) {
                case R.id.perform_action:
                    performAction();
                    break;
                case R.id.delete_shortcut:
                    deleteSelectedShortcut();
                    break;
                case R.id.edit_shortcut:
                    editSelectedShortcut();
                    break;
                case R.id.reveal_details:
                    openPermissionRequest(view.getTag());
                    break;
            }
        }
    }
}
