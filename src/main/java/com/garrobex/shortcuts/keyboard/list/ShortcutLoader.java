package com.garrobex.shortcuts.keyboard.list;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the shortcuts and the placeholders for unassigned letters into the list.
 */
public class ShortcutLoader extends AsyncTaskLoader {
    /**
     * Stores the log tag taken from the simple name of this class.
     */
    private final static String LOG_TAG = ShortcutLoader.class.getSimpleName();

    /**
     * Only shortcuts with this modifier are loaded, and placeholders are created for it as well.
     */
    private final KeyModifier keyType;

    /**
     * Constructs a new instance of the ShortcutLoader with the specified parameters.
     *
     * @param context   An instance of the Context class.
     * @param type      The key modifier of the shortcuts to load.
     */
    public ShortcutLoader(Context context, KeyModifier type) {
        super(context);
        this.keyType = type;
    }

    /**
     * Creates a placeholder item with the specified details.
     *
     * @param letter    The letter the placeholder occupies.
     * @param type      The key modifier of the placeholder.
     *
     * @return A placeholder item with the specified parameters.
     */
    private ShortcutItem createPlaceholder(char letter, KeyModifier type) {
        // A null id gives every placeholder a fresh id on each load. A null serial becomes -1.
        ShortcutEntry details = ShortcutEntry.createWithDefaults(null, type, letter, false, ShortcutType.UNASSIGNED, "", null,
                ShortcutType.UNASSIGNED.createIntent(), null);

        return new ShortcutItem(details, null, null);
    }

    /**
     * Iterates over all the shortcuts and returns whether the key is already in use.
     *
     * @param key           The key representing the values to be compared against.
     * @param modifier      The modifier associated to the key.
     * @param shortcuts     The list of shortcuts used to compare the key to.
     *
     * @return True if the key is used to invoke a shortcuts, false otherwise.
     */
    private boolean isAssigned(char key, KeyModifier modifier, final List<ShortcutItem> shortcuts) {
        // A null list means nothing is assigned.
        if (shortcuts == null) {
            return false;
        }

        for (ShortcutItem placeholder : shortcuts) {
            // Matching uses exact char equality, so a shortcut on 'a' does not occupy 'A'.
            if (key == placeholder.shortcut.key && modifier == placeholder.shortcut.keyType) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loads all shortcuts of the key modifier that are saved to the database, then adds an
     * unassigned placeholder for every letter from A to Z that has no shortcut yet.
     *
     * @return A list with the shortcuts available in the database with placeholders for the
     * letters that may be assigned.
     */
    public List<ShortcutItem> loadShortcuts() {
        Context context = getContext();
        List<ShortcutItem> allShortcuts = new ArrayList<ShortcutItem>();

        // Loads all the shortcuts in the order they are stored.
        for (ShortcutEntry shortcut : KeyboardShortcutCache.getInstance().getShortcutsByModifier(keyType)) {
            // A null from the renderer means the entry cannot be shown. It is logged and skipped,
            // so its letter then gets a placeholder.
            ShortcutItem item = shortcut.shortcutType.renderer.createItem(context, shortcut);
            if (item != null) {
                allShortcuts.add(item);
            } else {
                Log.e(LOG_TAG, "Shortcut with invalid view resolver detected: " + shortcut.toString());
            }
        }

        // Adds placeholders for any letter that has no shortcut.
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            // The result holds stored shortcuts first, in cache order, then placeholders from A to
            // Z for the free letters only. Two stored shortcuts on one letter are both kept.
            if (!isAssigned(letter, keyType, allShortcuts)) {
                allShortcuts.add(createPlaceholder(letter, keyType));
            }
        }

        return allShortcuts;
    }

    /**
     * A list of shortcuts and placeholders.
     *
     * @return A populated list of shortcuts and placeholders representing the shortcuts maintained by the {@link com.garrobex.common.database.KeyboardShortcutCache}.
     */
    @Override
    public Object loadInBackground() {
        // An AsyncTaskLoader runs this off the main thread.
        return loadShortcuts();
    }
}
