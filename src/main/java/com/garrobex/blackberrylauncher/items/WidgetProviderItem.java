/*
 * Represents a widget provider offered for placement rather than a placed widget. It keeps the
 * AppWidgetProviderInfo, a key used as the title, and an IconRequest for the preview, which is
 * resolved through the app icon cache on demand. It is marked not persistable, and its size text
 * is built lazily from a string resource and the spans.
 */
package com.garrobex.blackberrylauncher.items;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.items.actions.WidgetAppInfoAction;
import com.garrobex.common.LauncherApplication;

public class WidgetProviderItem extends LauncherItem {
	private String widgetKey = null;
	private IconRequest preview;
	private String sizeDescription;

	@Override
	public int getItemType() {
		return 998;
	}

	private AppWidgetProviderInfo providerInfo;

	/**
	 * The title is set to the key, the item is marked not persistable, and its app info action is
	 * a WidgetAppInfoAction for the provider info.
	 */
	private WidgetProviderItem(final WidgetProviderItemBuilder b) {
		super(b);
		providerInfo = b.providerInfo;
		setInfoAction(new WidgetAppInfoAction(providerInfo));
		this.widgetKey = b.key;
		setTitle(widgetKey);
		setProperty("persistable", false);
	}

	public void setPreview(final IconRequest preview) {
		this.preview = preview;
	}

	public AppWidgetProviderInfo getProviderInfo() {
		return providerInfo;
	}

	public String getSizeDescription() {
		// Built on first use and then cached; later span changes show only after buildDescription
		// is called again.
		if (sizeDescription == null) {
			buildDescription();
		}
		return sizeDescription;
	}

	public void buildDescription() {
		Context context = LauncherApplication.getAppContext();
		String widgetSizeDescFormat = context.getResources().getString(R.string.description);
		// The spans are passed to the resource format in the order spanX, then spanY.
		sizeDescription = String.format(widgetSizeDescFormat, getSpanX(), getSpanY());
	}

	public IconRequest getPreview() {
		return preview;
	}

	public Drawable getPreviewIcon() {
		// Looks up the cache on every call; nothing is stored on this item.
		return LauncherApplication.getInstance().getIconCache().getCachedDrawable(preview);
	}

	public static class WidgetProviderItemBuilder extends LauncherItemBuilder<WidgetProviderItemBuilder> {
		private AppWidgetProviderInfo providerInfo;
		private String key = null;

		public WidgetProviderItemBuilder(final AppWidgetProviderInfo wpi, final String key) {
			this.providerInfo = wpi;
			this.key = key;
		}

		public WidgetProviderItem build() {
			return new WidgetProviderItem(this);
		}
	}
}
