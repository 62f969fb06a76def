/*
 * Shortcut launcher item with item type 996 and a separator flag that is copied from its builder
 * at construction. The builder overrides the inherited setters only to return ShortcutItemBuilder,
 * so calls chain through to setSeparator and build.
 */
package com.garrobex.blackberrylauncher.items;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class ShortcutItem extends Shortcut {
    private boolean separator = false;
    private ShortcutItem(ShortcutItemBuilder b) {
        super(b);
        separator = b.separator;
    }

    @Override
    public int getItemType() {
        return 996;
    }

    public boolean isSeparator() {
        // The builder's flag; false unless setSeparator(true) was called.
        return separator;
    }

    public static class ShortcutItemBuilder
            extends Shortcut.Builder {
        private boolean separator = false;

        /**
         * Covariant override: behaves as in Shortcut.Builder but returns this type so chaining
         * keeps setSeparator reachable.
         */
        @Override
        public ShortcutItemBuilder setIntent(Intent intent) {
            super.setIntent(intent);
            return this;
        }

        @Override
        public ShortcutItemBuilder withIcon(Drawable icon) {
            super.withIcon(icon);
            return this;
        }

        @Override
        public ShortcutItemBuilder withTitle(String title) {
            super.withTitle(title);
            return this;
        }

        public ShortcutItemBuilder setSeparator(boolean isSeparator) {
            separator = isSeparator;
            return  this;
        }

        @Override
        public ShortcutItem build() {
            return new ShortcutItem(this);
        }
    }
}
