/*
 * Shows a bottom-sheet picker of suggestions for assigning a keyboard shortcut to the key and
 * modifier given in the starting intent. A loader fills a list that the grid adapter shares; once
 * both the loaded data and the first layout are ready, the sheet slides up to a collapsed height
 * worked out from the laid-out items. Touches pass through a gesture detector that expands or
 * collapses the sheet on vertical flings, and closes the picker on taps above it or on a downward
 * fling while collapsed. Picking an item may request a permission, launch another activity whose
 * result is saved, or save a ready-made shortcut at once. Saving builds a ShortcutEntry that
 * reuses the id of any entry already bound to the same key and modifier.
 */
package com.garrobex.shortcuts.picker;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.ThemedActivity;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.common.permissions.OptionalPermissionRequestingActivity;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.analytics.SuggestionSelectedEvent;
import com.garrobex.shortcuts.events.ShortcutRemoveEvent;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.picker.items.ApplicationPickerItem;
import com.garrobex.shortcuts.picker.items.IntentProvider;
import com.garrobex.shortcuts.picker.items.ItemClickListener;
import com.garrobex.shortcuts.picker.items.PermissionProvider;
import com.garrobex.shortcuts.picker.items.PickerItem;
import com.garrobex.shortcuts.picker.items.ShortcutCreatorAdapter;
import com.garrobex.shortcuts.picker.items.ShortcutSuggestion;
import com.garrobex.shortcuts.picker.suggestions.SuggestionsLoader;
import com.garrobex.shortcuts.util.ShortcutIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity that resembles a bottom sheet and lets the user pick from a list
 * of suggestions for creating a keyboard shortcut.
 */
public class ShortcutEntrySuggestionPicker extends ThemedActivity
        implements LoaderManager.LoaderCallbacks,
        GestureDetector.OnGestureListener, ViewTreeObserver.OnGlobalLayoutListener,
        ItemClickListener {
    private static final String LOG_TAG = "ShortcutEntrySuggestionPicker";

    /**
     * onActivityResult saves a result only when it carries this code, which is the one used by the
     * launch in onItemSelected.
     */
    private static final int PICKER_REQUEST_CODE = 1;
    private static final int LOADER_ID = 1;

    /**
     * Collapsed shows only the top part of the sheet, and scrolling is stopped. Expanded shows the
     * whole sheet with the up button.
     */
    private enum PanelState {
        Collapsed,
        Expanded
    }

    private ViewGroup presenterView;

    private GestureDetector gestureDetector;

    private float touchSlop;
    /**
     * The downward offset of the collapsed sheet in pixels, computed in onGlobalLayout. onDown
     * also uses it as the y boundary above which a touch closes the picker.
     */
    private int collapsedTranslation;

    /**
     * Both are read from the starting intent in applyAssignIntent. They are then passed to the
     * loader and used as the slot for the saved shortcut.
     */
    private char shortcutKey;
    private KeyModifier keyModifier;

    private PanelState panelState;

    private RecyclerView suggestionRecycler;
    private ShortcutCreatorAdapter suggestionAdapter;
    private List<PickerItem> suggestions;
    private GridLayoutManager gridLayoutManager;
    /**
     * The sheet collapses into view only once both flags are true. Whichever of the loader and the
     * layout finishes second calls collapsePanel, and onResume resets both flags.
     */
    private boolean loadFinished;
    private boolean layoutReady;

    /**
     * The home/up affordance is shown only while the sheet is expanded.
     */
    private void applyActionBarFlags(final boolean visible) {
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(visible);
            actionBar.setDisplayHomeAsUpEnabled(visible);
            actionBar.setDisplayShowHomeEnabled(visible);
        }
    }

    /**
     * Called once from onCreate, before onResume starts the loader that needs shortcutKey and
     * keyModifier.
     */
    private void applyAssignIntent(final Intent intent) {
        shortcutKey = ShortcutIntents.getShortcutKey(intent);
        keyModifier = null;
        if (intent.hasExtra("com.garrobex.shortcuts.KEY_MODIFIER")) {
            keyModifier = KeyModifier.fromIntent(intent);
        }
        // A '\0' key or a missing modifier extra ends the activity, and the titles are left unset.
        if (('\0' == shortcutKey) || (null == keyModifier)) {
            Log.e(LOG_TAG, String.format("Started without a proper intent: %s", intent.toUri(0)));
            finish();
            return;
        }
        // The flag is removed after the toast, so reading this same intent again will not repeat
        // it.
        if (intent.getBooleanExtra("com.garrobex.shortcuts.REPLACING_INVALID", false)) {
            intent.removeExtra("com.garrobex.shortcuts.REPLACING_INVALID");
            Toast.makeText(ShortcutEntrySuggestionPicker.this, R.string.toast_invalid_shortcut_removed,
                    Toast.LENGTH_LONG).show();
        }
        String actionLabel = getString(R.string.assign_shortcut);
        if (keyModifier == KeyModifier.LONG_PRESS) {
            actionLabel = getString(R.string.assign_long_press_shortcut);
        }
        // For example, key 'a' with a long-press modifier gives the title "a - " followed by the
        // long-press label.
        getSupportActionBar().setTitle(String.format("%s - %s",
                String.valueOf(shortcutKey), actionLabel));
        setTitle(getString(R.string.activity_title_assign_shortcut, actionLabel,
                String.valueOf(shortcutKey)));
    }

    /**
     * Turns a shortcut-style result intent into a ShortcutEntry for the current key and modifier.
     * A null intent, or a target that is not an Intent, logs an error and saves nothing. The user
     * handle, type and label are optional, and so is the icon.
     */
    private void saveReturnedShortcut(final Intent intent) {
        if (null == intent) {
            Log.e(LOG_TAG, "no shortcut returned");
            return;
        }
        Parcelable returnedParcelable
                = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        final Parcelable kpbParcelable = intent.getParcelableExtra("com.garrobex.shortcuts.kpb.INTENT");
        // The kpb extra, when present, takes priority over EXTRA_SHORTCUT_INTENT.
        if (null != kpbParcelable) {
            returnedParcelable = kpbParcelable;
        }
        final Intent returnedIntent = (returnedParcelable instanceof Intent) ?
                (Intent) returnedParcelable : null;
        if (null == returnedIntent) {
            Log.e(LOG_TAG, "no valid intent returned");
            return;
        }
        final UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        final Parcelable userHandleParcelable =
                returnedIntent.getParcelableExtra("com.garrobex.shortcuts.EXTRA_USER_HANDLE");
        final UserHandle userHandle = (userHandleParcelable instanceof UserHandle) ?
                (UserHandle) userHandleParcelable : null;
        // Stays null when the target intent has no UserHandle extra; otherwise it holds the serial
        // number from UserManager.
        Long userKey = null;
        if (null != userHandle) {
            userKey = userManager.getSerialNumberForUser(userHandle);
        }
        final ShortcutType returnedShortcutType =
                ShortcutType.fromName(
                        returnedIntent.getStringExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE"));
        final String returnedLabel =
                intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        final Parcelable returnedIconParcelable =
                intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        final Parcelable returnedIconResParcelable =
                intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

        // A bitmap icon takes priority; the icon resource is decoded only when no bitmap was
        // supplied.
        Bitmap bitmap = returnedIconParcelable instanceof Bitmap ?
                (Bitmap) returnedIconParcelable : null;
        // Without a bitmap, fall back to decoding the supplied icon resource.
        if ((null == bitmap) && (returnedIconResParcelable instanceof Intent.ShortcutIconResource)) {
            final Intent.ShortcutIconResource iconResource = returnedIconResParcelable == null ? null :
                    (Intent.ShortcutIconResource) returnedIconResParcelable;
            try {
                if (iconResource != null) {
                    final Resources resources = getPackageManager().getResourcesForApplication(iconResource.packageName);
                    final int id = resources.getIdentifier(iconResource.resourceName, null, null);
                    bitmap = BitmapFactory.decodeResource(resources, id);
                }
            } catch (final Exception e) {
                // If loading the resource fails, bitmap stays null and the shortcut is still saved
                // without an icon.
                Log.e(LOG_TAG, e.getMessage()
                        + " constructor failed to create a Bitmap from an Intent.ShortcutIconResource "
                        + returnedShortcutType.name() + " " + returnedLabel);
            }
        }
        // Check if a shortcut already exists at this key combination and have
        // the new one replace it
        final ShortcutEntry existingShortcutEntry
                = KeyboardShortcutCache.getInstance().findShortcut(shortcutKey, keyModifier);
        final ShortcutEntry newShortcut;
        // Reusing the existing entry's id makes the new shortcut replace it instead of adding a
        // second entry for the same key and modifier.
        if (null != existingShortcutEntry) {
            newShortcut = ShortcutEntry.createWithDefaults(
                    existingShortcutEntry.id, keyModifier, shortcutKey, false,
                    returnedShortcutType, returnedLabel, userKey,
                    returnedIntent, bitmap);
        } else {
            newShortcut = ShortcutEntry.createWithDefaults(
                    null, keyModifier, shortcutKey, false,
                    returnedShortcutType, returnedLabel, userKey,
                    returnedIntent, bitmap);
        }
        Toast.makeText(this, getString(R.string.toast_shortcut_saved, String.valueOf(shortcutKey)),
                Toast.LENGTH_SHORT).show();
        // The new entry is passed to ShortcutRemoveEvent.post; this method stores it nowhere else.
        ShortcutRemoveEvent.post(newShortcut);
    }

    /**
     * Sets the state before animating, so the scroll listener starts stopping list scrolls at
     * once.
     */
    private void collapsePanel() {
        panelState = PanelState.Collapsed;
        applyActionBarFlags(false);
        getSupportActionBar().setElevation(0.0f);
        // slide the panel down so that only its top part stays on screen.
        presenterView.animate()
                     .translationY(collapsedTranslation);
    }

    /**
     * A translation of 0 shows the whole sheet.
     */
    private void expandPanel() {
        panelState = PanelState.Expanded;
        applyActionBarFlags(true);
        presenterView.animate()
                     .translationY(0.0f);
    }

    /**
     * Replaces the contents of the list the adapter was built with, so the grid shows the new
     * items. If the layout pass has already run, the sheet collapses into view now; otherwise
     * onGlobalLayout does it.
     */
    public void onSuggestionsLoaded(final Loader<List<PickerItem>> stringLoader,
                                    final List<PickerItem> ins) {

        // The list is changed in place rather than reassigned, because the adapter keeps a
        // reference to this same list.
        suggestions.clear();
        suggestions.addAll(ins);
        // Clearing the recycled view pool before the change notice stops the grid from reusing
        // views from the earlier data.
        suggestionRecycler.getRecycledViewPool()
                          .clear();
        suggestionAdapter.notifyDataSetChanged();

        if (layoutReady) {
            collapsePanel();
        }

        loadFinished = true;
    }

    /**
     * The checks run in order, so an item that is a PermissionProvider is handled as one even if
     * it also matches the later types. An item matching none of them does nothing.
     */
    @Override
    public void onItemSelected(final PickerItem item) {
        if (item instanceof PermissionProvider) {
            PermissionProvider permission = (PermissionProvider) item;
            final Intent permissionIntent = new Intent(LauncherApplication.getContext(),
                    OptionalPermissionRequestingActivity.class);
            permissionIntent.putExtra("feature_permission_info", permission.getPermission());
            try {
                startActivity(permissionIntent);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "could not request permissions", e);
                // If the permission activity cannot start, the picker closes without setting a
                // result.
                finish();
            }
        } else if (item instanceof IntentProvider) {
            IntentProvider intentProvider = (IntentProvider) item;
            if (ShortcutIntents.startActivityForResultSafely(this, intentProvider.createIntent(),
                    PICKER_REQUEST_CODE)) {
                // The sheet is hidden while the launched activity is open; onActivityResult then
                // saves its result and finishes.
                presenterView.setVisibility(View.INVISIBLE);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (item instanceof ShortcutSuggestion) {
            ShortcutSuggestion shortcutSuggestion = (ShortcutSuggestion) item;
            // A suggestion already carries its shortcut intent, so it is saved directly with no
            // activity round trip.
            saveReturnedShortcut(shortcutSuggestion.getIntent());

            if (shortcutSuggestion instanceof ApplicationPickerItem) {
                ApplicationPickerItem applicationPickerItem = (ApplicationPickerItem) shortcutSuggestion;
                SuggestionSelectedEvent.Builder.create()
                                               .setSuggestion(applicationPickerItem.getSuggestion())
                                               .submit();
            }
            finish();
        }
    }

    /**
     * Every touch goes to the gesture detector first, so flings and downs are seen even over the
     * grid. The detector's return value is ignored, so child views still receive the event.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public Resources.Theme getTheme() {
        // BottomSheetTheme is forced over the base theme each time the theme is requested.
        final Resources.Theme result = super.getTheme();

        result.applyStyle(R.style.BottomSheetTheme, true);

        return result;
    }

    @Override
    protected int getDarkThemeResId() {
        return R.style.AppTheme_Dark_Dialog;
    }

    /**
     * The picker finishes whatever the outcome. Only RESULT_OK with PICKER_REQUEST_CODE saves the
     * shortcut and reports RESULT_OK; any other result leaves the activity's result untouched.
     */
    @Override
    protected void onActivityResult(final int request, final int result, final Intent intent) {
        super.onActivityResult(request, result, intent);

        if (result == RESULT_OK) {
            if (request == PICKER_REQUEST_CODE) {
                saveReturnedShortcut(intent);
                setResult(RESULT_OK);
            } else {
                Log.w(LOG_TAG, String.format("invalid request %d", request));
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_shortcut_entry);

        presenterView = (ViewGroup) findViewById(R.id.shortcut_entry_presenter);
        // Kept invisible until onGlobalLayout has placed it below the screen and made it visible.
        presenterView.setVisibility(View.INVISIBLE);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.activity_picker_toolbar);
        setSupportActionBar(toolbar);
        applyActionBarFlags(false);

        gestureDetector = new GestureDetector(this, this);
        touchSlop = ViewConfiguration.get(this)
                                     .getScaledTouchSlop();

        suggestions = new ArrayList<>();
        suggestionAdapter = new ShortcutCreatorAdapter(this, suggestions, this);
        suggestionRecycler = (RecyclerView) findViewById(R.id.shortcut_entry_grid_recycler_view);
        suggestionRecycler.getRecycledViewPool()
                          .clear();
        gridLayoutManager = new GridLayoutManager(this,
                getResources().getInteger(R.integer.config_number_of_desktop_columns));

        // The lookup gets the manager's own span count, so full-width rows match the grid's column
        // count.
        gridLayoutManager.setSpanSizeLookup(
                new PickerSpanSizeLookup(suggestionAdapter, gridLayoutManager.getSpanCount()));

        suggestionRecycler.setLayoutManager(gridLayoutManager);

        suggestionRecycler.setAdapter(suggestionAdapter);

        suggestionRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView,
                                             final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // While collapsed, every scroll-state change stops the scroll, so the list can
                // only scroll once the sheet is expanded.
                if (PanelState.Collapsed == panelState) {
                    suggestionRecycler.stopScroll();
                }
            }

        });
        applyAssignIntent(getIntent());
    }

    @Override
    public Loader<List<PickerItem>> onCreateLoader(final int id,
                                                   final Bundle args) {
        // Any id other than LOADER_ID gets a null loader.
        Loader<List<PickerItem>> result = null;
        if (LOADER_ID == id) {
            result = new SuggestionsLoader(this,
                    getResources().getInteger(R.integer.maximum_suggestions),
                    shortcutKey, keyModifier);
        }
        return result;
    }

    /**
     * While collapsed, a touch whose y plus the touch slop lies above collapsedTranslation closes
     * the picker. With collapsedTranslation 1200 and slop 16, a touch at y 1100 closes it (1116 <
     * 1200), but y 1190 does not (1206 is not below 1200).
     */
    @Override
    public boolean onDown(final MotionEvent motionEvent) {
        if (PanelState.Collapsed == panelState
                && motionEvent.getY() + touchSlop < collapsedTranslation) {
            finish();
        }
        return false;
    }

    /**
     * Direction comes only from the start and end points; the velocities are ignored. For example,
     * a fling from (100, 800) to (120, 300) is vertical and upward (dy = -500, |dx| = 20), so it
     * expands a collapsed sheet. The method always returns false.
     */
    @Override
    public boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2,
                           final float v, final float v2) {
        boolean result = false;
        if ((null != motionEvent) && (null != motionEvent2)) {
            float downX = motionEvent.getX();
            final float currentX = motionEvent2.getX();
            float downY = motionEvent.getY();
            final float currentY = motionEvent2.getY();
            if (Math.abs(
                    downX - currentX)
                    > Math.abs(downY - currentY)) {
                // Only accept vertical drags
                result = false;
            } else if ((PanelState.Collapsed == panelState)
                    && (currentY - downY < 0)) {
                expandPanel();
            } else if (currentY - downY > 0) {
                if (PanelState.Expanded == panelState) {
                    // A downward fling collapses the sheet only when the grid is already scrolled
                    // to the top; otherwise the fling is left to scroll the list.
                    if (!suggestionRecycler.canScrollVertically(-1)) {
                        collapsePanel();
                    }
                } else if (PanelState.Collapsed == panelState) {
                    // A downward fling on the collapsed sheet closes the picker.
                    finish();
                }
            }
        }
        return result;
    }

    /**
     * Does nothing until the grid has laid out at least one child. After that it removes itself,
     * so it runs once for each registration made in onResume.
     */
    @Override
    public void onGlobalLayout() {
        if (0 < gridLayoutManager.getChildCount()) {
            final ViewTreeObserver viewTreeObserver
                    = presenterView.getViewTreeObserver();
            viewTreeObserver.removeOnGlobalLayoutListener(this);
            final int approxToolbarHeight = getSupportActionBar().getHeight();
            // The fallback visible height is the toolbar height plus the bottom of item 0.
            int translation = approxToolbarHeight + gridLayoutManager.findViewByPosition(0)
                                                                     .getBottom();
            View descriptionView = null;
            // Searches the laid-out items after the first row for the first one that is not a
            // header. The visible height then reaches that item's vertical middle. With toolbar
            // 150 and that item's top at 300 and bottom at 500, translation is 150 + 300 + 100 =
            // 550.
            for (int i = gridLayoutManager.getSpanCount();
                 (i < gridLayoutManager.getChildCount()) && (null == descriptionView); ++i) {
                if (suggestionAdapter.getItemViewType(i)
                        != PickerItem.ItemType.Header.ordinal()) {
                    descriptionView = gridLayoutManager.findViewByPosition(i);
                    translation = approxToolbarHeight + descriptionView.getTop()
                            + Math.abs(descriptionView.getBottom()
                            - descriptionView.getTop()) / 2;
                }
            }
            final int height = presenterView.getMeasuredHeight();
            // With a measured height of 1600 and translation 550, the collapsed offset is 1050.
            collapsedTranslation = height - translation;
            // The sheet starts fully below the screen, so collapsePanel animates it up to
            // collapsedTranslation.
            presenterView.setY(height);
            presenterView.setVisibility(View.VISIBLE);
            if (loadFinished) {
                collapsePanel();
            }
            layoutReady = true;
        }
    }

    @Override
    public void onLoadFinished(final Loader loader,
                               final Object o) {
        // The loader created in onCreateLoader delivers a List of PickerItem, so the unchecked
        // cast matches it.
        onSuggestionsLoaded(loader, (List<PickerItem>) o);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        suggestions.clear();
        suggestionRecycler.getRecycledViewPool()
                          .clear();
        suggestionAdapter.notifyDataSetChanged();
        // Clearing the flag stops a later layout pass from collapsing the sheet over an empty
        // list.
        loadFinished = false;
    }

    @Override
    public void onLongPress(final MotionEvent motionEvent) {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home is treated like back, so it cancels and closes the picker.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Destroying the loader and then calling forceLoad reloads the suggestions on every
        // resume, for example after returning from a permission request.
        getLoaderManager().destroyLoader(LOADER_ID);
        getLoaderManager().initLoader(LOADER_ID, null, this).forceLoad();
        layoutReady = false;
        loadFinished = false;
        // The listener is removed before it is added again, so repeated resumes never register it
        // twice; onGlobalLayout therefore recomputes the collapsed position each time.
        presenterView.getViewTreeObserver()
                     .removeOnGlobalLayoutListener(this);
        presenterView.getViewTreeObserver()
                     .addOnGlobalLayoutListener(this);
    }

    @Override
    public boolean onScroll(final MotionEvent motionEvent, final MotionEvent motionEvent2,
                            final float v, final float v2) {
        // Drag scrolling is left to the views; only flings change the panel state.
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent motionEvent) {
        return false;
    }

}
