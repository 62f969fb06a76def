/*
 * Grid picker of suggested shortcuts loaded by DesktopSuggestionsLoader as loader 1. Selecting one
 * returns a legacy shortcut intent built from the item's intent, title and normalized icon. When
 * no icon bitmap can be made, the result is RESULT_CANCELED instead. Intents with the main action
 * also get the owning user's handle, looked up from the item's stored user serial number.
 */
package com.garrobex.shortcuts.picker;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.ThemedActivity;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.shortcuts.picker.items.ItemAdapter;
import com.garrobex.shortcuts.picker.items.ShortcutClickListener;
import com.garrobex.shortcuts.picker.suggestions.DesktopSuggestionsLoader;
import com.garrobex.shortcuts.util.ShortcutIntents;

import java.util.ArrayList;
import java.util.List;

public class DesktopShortcutPicker extends ThemedActivity implements
        LoaderManager.LoaderCallbacks, ShortcutClickListener {
    private static final String LOG_TAG = DesktopShortcutPicker.class
            .getSimpleName();
    /**
     * Same list instance the adapter was built with, so loads and resets change its contents in
     * place.
     */
    private List<Shortcut> items;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private GridLayoutManager layoutManager;

    public void onItemsLoaded(Loader<List<Shortcut>> loader,
                              List<Shortcut> suggestions) {
        items.clear();
        items.addAll(suggestions);
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onShortcutSelected(Shortcut item) {
        Intent intent = item.getIntent();
        String title = item.getTitle();
        Bitmap bitmap = IconUtils.createNormalizedIcon(item.getDefaultIcon(),
                this);
        // A null bitmap is treated as an invalid pick: the intent's URI is logged and the result
        // is cancelled.
        if (bitmap != null) {
            // Only main-action intents receive the user handle; UserManager returns null for an
            // unknown serial, so the extra can be null.
            if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                UserHandle userHandle = ((UserManager) getSystemService(Context.USER_SERVICE))
                        .getUserForSerialNumber(item.getUserSerial());
                intent.putExtra("com.garrobex.shortcuts.EXTRA_USER_HANDLE", userHandle);
            }
            // Intent, title and bitmap are packaged by ShortcutIntents as a legacy shortcut result
            // intent.
            setResult(
                    RESULT_OK,
                    ShortcutIntents.createShortcutWithBitmap(
                            intent, title, bitmap));
        } else {
            Log.e(LOG_TAG, String.format("invalid returned intent: %s",
                    intent.toUri(0)));
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_desktop_shortcut);
        items = new ArrayList<Shortcut>();
        adapter = new ItemAdapter(this, items, this);
        recyclerView = (RecyclerView) findViewById(R.id.desktop_shortcuts_recyclerView);
        recyclerView.getRecycledViewPool().clear();
        layoutManager = new GridLayoutManager(this, getResources()
                .getInteger(R.integer.config_number_of_desktop_columns));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Unlike the creator picker, no destroyLoader runs first, so an existing loader 1 is
        // reused; forceLoad starts a load at once.
        getLoaderManager().initLoader(1, null, this).forceLoad();
    }

    @Override
    public Loader<List<Shortcut>> onCreateLoader(int id, Bundle args) {
        // Only id 1 is served; other ids get no loader.
        if (1 == id) {
            return new DesktopSuggestionsLoader(
                    this);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        onItemsLoaded(loader, (List<Shortcut>) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Reset empties the grid in place and drops pooled views, mirroring onItemsLoaded.
        items.clear();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }
}
