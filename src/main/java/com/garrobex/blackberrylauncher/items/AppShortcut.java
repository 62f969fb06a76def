/*
 * Builds shortcuts that launch apps. AppShortcutBuilder overrides the base Shortcut.Builder
 * setters and build, so code holding a plain Shortcut.Builder still fills this builder and gets an
 * AppShortcut back.
 */
package com.garrobex.blackberrylauncher.items;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class AppShortcut extends Shortcut {
	private AppShortcut(AppShortcutBuilder builder) {
		super(builder);
	}

	public static class AppShortcutBuilder extends Shortcut.Builder {
		public AppShortcutBuilder withIntent(Intent intent) {
			super.setIntent(intent);
			return this;
		}

		public AppShortcutBuilder withAppIcon(Drawable icon) {
			super.withIcon(icon);
			return this;
		}

		public AppShortcutBuilder withAppTitle(String title) {
			super.withTitle(title);
			return this;
		}

		public AppShortcut buildAppShortcut() {
			return new AppShortcut(this);
		}

		/**
		 * Each override hands off to its with* twin, which stores through the super method, so the
		 * pair does not call back into itself.
		 */
		@Override
		public Builder setIntent(Intent intent) {
			return withIntent(intent);
		}

		@Override
		public Shortcut build() {
			return buildAppShortcut();
		}

		@Override
		public AppShortcutBuilder withIcon(Drawable icon) {
			return withAppIcon(icon);
		}

		@Override
		public AppShortcutBuilder withTitle(String title) {
			return withAppTitle(title);
		}
	}

	@Override
	public int getItemType() {
		return 997;
	}
}
