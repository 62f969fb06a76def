package com.garrobex.shortcuts.picker.items;

import android.content.Intent;

/**
 * A picker item that already is a shortcut: its intent is a legacy shortcut result
 * (EXTRA_SHORTCUT_INTENT, EXTRA_SHORTCUT_NAME, EXTRA_SHORTCUT_ICON), saved as it is.
 */
public interface ShortcutSuggestion {
    Intent getIntent();
}
