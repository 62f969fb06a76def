package com.garrobex.shortcuts.keyboard.list;

import com.garrobex.blackberrylauncher.R;

/**
 * The {@code ShortcutItemLayout} defines list item layouts for shortcuts.
 */
public enum ShortcutItemLayout {
    /**
     * Holds the layout resource id used to inflate rows of this kind.
     */
    TWO_LINE(R.layout.shortcut_listitem_two_line);

    public final int layoutRes;

    ShortcutItemLayout(int layoutRes) {
        this.layoutRes = layoutRes;
    }
}
