package com.garrobex.blackberrylauncher.items;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class ShortcutItem extends Shortcut {
    private boolean persistable = false;
    private ShortcutItem(ShortcutItemBuilder b) {
        super(b);
        persistable = b.persistable;
    }

    @Override
    public int getItemType() {
        // Item type 996 identifies shortcut items.
        return 996;
    }

    public boolean applyDrawableIcon() {
        // The builder's flag; false unless setPersistable(true) was called.
        return persistable;
    }

    public static class ShortcutItemBuilder
            extends Shortcut.Builder {
        private boolean persistable = false;

        /**
         * The overrides keep the chain typed as ShortcutItemBuilder.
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

        public ShortcutItemBuilder setPersistable(boolean persists) {
            persistable = persists;
            return  this;
        }

        @Override
        public ShortcutItem build() {
            return new ShortcutItem(this);
        }
    }
}
