/*
 * Builds launcher items for app deep shortcuts from a ShortcutInfo. withShortcut is the entry
 * point. On API 25 and up it looks up the owning user's serial number and builds a launch Intent
 * carrying that serial, the shortcut id and any disabled message. It then stores the intent,
 * serial and info in the base builder. Below API 25 only the info is stored.
 */
package com.garrobex.blackberrylauncher.items;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Drawable;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.common.LauncherApplication;

public class DeepShortcut extends Shortcut {
	private DeepShortcut(DeepShortcutBuilder b) {
		super(b);
	}

	public static class DeepShortcutBuilder extends Shortcut.Builder {

		/**
		 * Returns null for null details; otherwise the intent targets the shortcut's activity and
		 * package in a new task, with the profile serial, disabled message and shortcut id as
		 * extras.
		 */
		@TargetApi(25)
		private Intent createIntent(long userType, ShortcutInfo details) {

			if(details == null) {
				return null;
			}

			// A missing disabled message is put as a null extra rather than left out.
			CharSequence diabledMsg = details.getDisabledMessage();

			Intent oIntent = new Intent(Intent.ACTION_MAIN)
					.addCategory("com.garrobex.blackberrylauncher.DEEP_SHORTCUT")
					.setComponent(details.getActivity())
					.setPackage(details.getPackage())
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
					.putExtra("profile", userType)
					.putExtra("com.garrobex.shortcuts.EXTRA_DISABLED_MESSAGE", diabledMsg != null ? diabledMsg.toString() : null)
					.putExtra("shortcut_id", details.getId());
			return oIntent;
		}

		/**
		 * Routes the base setter through withShortcut so the intent and serial are filled too;
		 * withShortcut stores the info via super, which avoids a loop.
		 */
		@Override
		public Builder setShortcutInfo(ShortcutInfo info) {
			return withShortcut(info);
		}

		public DeepShortcutBuilder withDeepIcon(Drawable icon) {
			super.withIcon(icon);
			return this;
		}

		public DeepShortcutBuilder withDeepTitle(String title) {
			super.withTitle(title);
			return this;
		}

		public DeepShortcut buildDeepShortcut() {
			return new DeepShortcut(this);
		}

		@Override
		public Shortcut build() {
			return buildDeepShortcut();
		}

		public DeepShortcutBuilder withShortcut(ShortcutInfo info) {
			if(LauncherUtils.atLeastApi25) {
				UserManager userManager = (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
				// The same serial goes into the intent's profile extra and into the builder's user
				// serial.
				long serial = userManager.getSerialNumberForUser(info.getUserHandle());
					super.setIntent(createIntent(serial, info));
				super.setUserSerial(serial);
			}
			super.setShortcutInfo(info);
			return this;
		}

		@Override
		public DeepShortcutBuilder withIcon(Drawable icon) {
			return withDeepIcon(icon);
		}

		@Override
		public DeepShortcutBuilder withTitle(String title) {
			return withDeepTitle(title);
		}
	}

	@Override
	public int getItemType() {
		return 995;
	}
}
