/*
 * Activity that shows shortcut-creator items in a grid and passes the chosen creator's result back
 * to its caller. onCreate builds the adapter over a shared list and starts loader 1, a
 * PickerLoader filtered by the SHORTCUT_CREATOR_FILTER extra of the launching intent. Loader
 * results replace the list contents in place. Picking an IntentProvider item either returns its
 * intent at once for deep-link creators, or launches it for a result and records the item under a
 * request code. onActivityResult then either completes a legacy shortcut result with a type tag
 * and fallback icon, or rebuilds a pinned shortcut request as a legacy shortcut intent before
 * finishing.
 */
package com.garrobex.shortcuts.picker;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.ThemedActivity;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.picker.items.IntentProvider;
import com.garrobex.shortcuts.picker.items.ItemClickListener;
import com.garrobex.shortcuts.picker.items.PickerItem;
import com.garrobex.shortcuts.picker.items.PickerLoader;
import com.garrobex.shortcuts.picker.items.ShortcutCreatorAdapter;
import com.garrobex.shortcuts.support.ShortcutCreatorFilter;
import com.garrobex.shortcuts.util.ShortcutIntents;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractShortcutCreatorPicker extends ThemedActivity
        implements
        LoaderManager.LoaderCallbacks,
        ItemClickListener {
    /**
     * Same list instance the adapter was built with, so it is only ever mutated in place, never
     * reassigned.
     */
    private List<PickerItem> items;
    private RecyclerView recyclerView;
    private ShortcutCreatorAdapter adapter;
    private ViewGroup entryPresenter;
    private GridLayoutManager layoutManager;
    /**
     * Next request code for a creator launch; it is advanced only after a launch succeeds.
     */
    private int requestCode = 0;
    /**
     * Maps each outstanding request code to the item that was launched, so onActivityResult can
     * recognize its own results and reach the item's icon.
     */
    private SparseArray<PickerItem> pendingCreators = new SparseArray<>(1);

    public void onItemsLoaded(Loader<List<PickerItem>> loader,
                              List<PickerItem> items) {
        // Replacing the contents keeps the adapter pointing at the same list; pooled views are
        // then dropped so none bound to old items are reused.
        this.items.clear();
        this.items.addAll(items);
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(PickerItem item) {
        // Selections that are not IntentProviders are ignored.
        if (item instanceof IntentProvider) {
            Intent requestIntent = ((IntentProvider) item).createIntent();
            // Deep-link creators need no launch: their intent is returned as the result directly.
            if (item.getType().equals(PickerItem.ItemType.DeepLinkShortcutCreator)) {
                setResult(RESULT_OK, requestIntent);
                finish();
                return;
            }
            // Recorded before the launch so the result can be matched; if the launch fails, the
            // picker finishes as cancelled instead.
            pendingCreators.put(requestCode, item);
            if (ShortcutIntents.startActivityForResultSafely(this,
                    requestIntent, requestCode)) {
                ++requestCode;
                // The picker is hidden while the creator runs and is shown again if that creator
                // returns anything but RESULT_OK.
                entryPresenter.getRootView().setVisibility(
                        View.INVISIBLE);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with an unrecorded request code finishes the picker without setting a result.
        if (pendingCreators.get(requestCode) != null) {
            if (RESULT_OK == resultCode) {
                boolean isShortcutResponse = false;
                Parcelable parcel = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                // A legacy shortcut result carries its target intent under EXTRA_SHORTCUT_INTENT.
                if (parcel != null && parcel instanceof Intent) {
                    Intent shortcutIntent = (Intent) parcel;
                    String shortcutType = shortcutIntent.getStringExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE");
                    // Results without a type tag are marked THIRD_PARTY, and the tagged intent is
                    // stored back into data.
                    if (shortcutType == null) {
                        shortcutIntent.putExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE", ShortcutType.THIRD_PARTY.name());
                        data.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    }
                    isShortcutResponse = true;
                    // When the creator supplied no icon, the launched item's own icon is
                    // normalized and used instead.
                    if (data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) == null) {
                        PickerItem pickerItem = pendingCreators.get(requestCode);
                        Bitmap icon = IconUtils.createNormalizedIcon(pickerItem.getIcon(), LauncherApplication.getAppContext());
                        data.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                    }
                }
                if (!isShortcutResponse) {
                    // no legacy shortcut extras: the result may be a pinned shortcut request
                    ShortcutIntents.ShortcutLaunchData pinnedShortcutData = ShortcutIntents.createPinnedShortcutData(data, true);
                    if (pinnedShortcutData != null) {
                        BitmapDrawable shortcutIconDrawable = (BitmapDrawable) pinnedShortcutData.getIcon();
                        // The pinned shortcut's icon bitmap is scaled to shortcut size, then
                        // repackaged with its intent and label as a legacy shortcut result that
                        // replaces data.
                        Bitmap scaledBitmap = IconUtils.scaleToShortcutSize(LauncherApplication.getAppContext(), shortcutIconDrawable.getBitmap());
                        data = ShortcutIntents.createShortcutWithBitmap(
                                pinnedShortcutData.getIntent(),
                                pinnedShortcutData.getLabel(), scaledBitmap);
                        data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Intent kpbIntent = pinnedShortcutData.getWrappedIntent();
                        // The wrapped intent, when present, rides along under the kpb extra.
                        if (kpbIntent != null) {
                            data.putExtra("com.garrobex.shortcuts.kpb.INTENT", kpbIntent);
                        }
                    }
                }
                setResult(RESULT_OK, data);
                pendingCreators.delete(requestCode);
                finish();
            } else {
                entryPresenter.getRootView().setVisibility(
                        View.VISIBLE);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        setContentView(R.layout.activity_pick_shortcut_creator);
        entryPresenter = (ViewGroup) findViewById(R.id.shortcut_entry_presenter);
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A key of 0 means the launching intent named no shortcut key. Otherwise the key
            // prefixes the title, so 'a' with title "Shortcuts" gives "a   Shortcuts".
            char shortcutKey = ShortcutIntents.getShortcutKey(getIntent());
            if (shortcutKey == 0) {
                actionBar.setTitle(getTitle());
            } else {
                actionBar.setTitle(shortcutKey
                        + "   " + getTitle());
            }
        }
        items = new ArrayList<>();
        adapter = new ShortcutCreatorAdapter(this, items, this);
        recyclerView = (RecyclerView) findViewById(R.id.shortcut_entry_grid_recycler_view);
        recyclerView.getRecycledViewPool().clear();
        // Column count comes from config_number_of_desktop_columns; the span lookup receives the
        // adapter and that same count.
        layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.config_number_of_desktop_columns));
        layoutManager.setSpanSizeLookup(new PickerSpanSizeLookup(adapter, layoutManager.getSpanCount()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Destroying first makes initLoader create a fresh PickerLoader instead of reusing one
        // kept by the LoaderManager; forceLoad starts loading at once.
        getLoaderManager().destroyLoader(1);
        getLoaderManager().initLoader(1, null, this).forceLoad();
    }

    @Override
    public Loader<List<PickerItem>> onCreateLoader(int id, Bundle args) {
        // Only loader id 1 is used; any other id gets no loader.
        if (1 == id) {
            return new PickerLoader(
                    this,
                    getComponentName(),
                    (ShortcutCreatorFilter) getIntent()
                            .getParcelableExtra(
                                    "com.garrobex.shortcuts.SHORTCUT_CREATOR_FILTER"));
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        onItemsLoaded(loader, (List<PickerItem>) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // On reset the grid is emptied the same way a new load refills it: in place, with pooled
        // views dropped.
        items.clear();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation cancels the pick; the item is still passed to the superclass.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each nested subclass only routes onLoadFinished to onItemsLoaded, exactly as the base class
     * does, and differs from it only by class.
     */
    public static class AllShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class CalendarShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class ClockShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class BrowserShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class CallingShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class CommunicationsShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class ContactsShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class DeviceShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class LocationShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class MediaProductivityShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class MessageContactShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class DeepLinkShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }

    public static class OtherShortcutCreatorPicker
            extends AbstractShortcutCreatorPicker {

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            super.onItemsLoaded(loader, (List<PickerItem>) o);
        }
    }
}
