/*
 * Wraps a ShortcutEntry together with an extras map, an icon and a mutable selection flag, so that
 * a list can show and order shortcuts. New items start with the flag set to true. Ordering
 * compares the key character first and uses the key type only to break ties.
 */
package com.garrobex.shortcuts.keyboard.list;

import android.graphics.drawable.Drawable;

import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;

import java.util.Map;

/**
 * The {@code ShortcutItem} is a representation of {@link ShortcutEntry}
 * with additional data for list view.
 */
public class ShortcutItem implements Comparable {

    public final ShortcutEntry shortcut;
    public final Map<String,String> extras;
    public final Drawable icon;
    private boolean selected;

    public ShortcutItem(ShortcutEntry shortcut, Map<String,String> extras, Drawable icon) {

        this.shortcut = shortcut;
        this.extras = extras;
        this.icon = icon;
        selected = true;
    }

    /**
     * Returns a negative, zero or positive value. For example, keys 'a' and 'b' give a negative
     * result whatever their types. Two items with key 'a' are ordered by the natural order of
     * their keyType values.
     */
    public int compareShortcut(ShortcutItem other) {
        int keyResult = Character.compare(this.shortcut.key, other.shortcut.key);
        if(keyResult == 0) return this.shortcut.keyType.compareTo(other.shortcut.keyType);
        return keyResult;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException when given anything other than a ShortcutItem, because the raw
        // Comparable accepts any object.
        return this.compareShortcut((ShortcutItem) another);
    }
}
