/*
 * Represents a placed app widget. It records the widget id, provider component, profile id,
 * initial row and reserved flag from its builder, and holds the host view once one is attached.
 * resize sizes the host view from the span and the device cell size only until a layout has been
 * applied. clearLaidOut allows sizing again, and clearHostView drops the view together with that
 * flag.
 */
package com.garrobex.blackberrylauncher.items;

import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.view.View;

import com.garrobex.blackberrylauncher.ResizableWidgetFrame;

public class WidgetItem extends LauncherItem {
	private int appWidgetId = 0;
	private ComponentName componentName;
	private boolean laidOut;
	private final long profileId;
	private int initialCellY;

	@Override
	public int getItemType() {
		return 5;
	}

	private AppWidgetHostView hostView;
	public View containerView = null;
	private boolean reserved = false;

	public void setWidgetBounds(int left, int top, int right, int bottom) {
		// Without a host view nothing is sized and laidOut stays false, so a later resize still
		// applies.
		if (hostView != null) {
			ResizableWidgetFrame.setWidgetSizePx(hostView, left, top, right, bottom);
			laidOut = true;
		}
	}

	public static class WidgetItemBuilder extends LauncherItemBuilder<WidgetItemBuilder> {
		private int appWidgetId;
		private ComponentName componentName;
		private boolean reserved = false;
		/**
		 * This is separate from the base builder's cell row: withInitialCellY feeds only
		 * getInitialCellY, not getCellY.
		 */
		private int cellY = 0;
		private long profileId;

		public WidgetItemBuilder(final int awid, final ComponentName cn) {
			appWidgetId = awid;
			componentName = cn;
		}

		public WidgetItemBuilder withInitialCellY(final int y) {
			this.cellY = y;
			return this;
		}

		public WidgetItemBuilder withReserved(final boolean reserved) {
			this.reserved = reserved;
			return this;
		}

		public WidgetItem build() {
			return new WidgetItem(this);
		}

		public WidgetItemBuilder withProfileId(long profileId) {
			this.profileId = profileId;
			return this;
		}
	}

	private WidgetItem(final WidgetItemBuilder b) {
		super(b);
		this.appWidgetId = b.appWidgetId;
		this.componentName = b.componentName;
		this.profileId = b.profileId;
		this.initialCellY = b.cellY;
		// Runs after the base constructor, so setReserved's title clearing replaces any title
		// given to the builder.
		setReserved(b.reserved);
	}

	public void setHostView(AppWidgetHostView hostView) {
		this.hostView = hostView;
	}

	public void setReserved(final boolean reserved) {
		this.reserved = reserved;
		// Every call clears the title, whatever the reserved value.
		super.setTitle("");
	}

	public AppWidgetHostView getHostView() {
		return hostView;
	}

	public void setAppWidgetId(final int appWidgetId) {
		this.appWidgetId = appWidgetId;
	}

	public void resize(int deviceCellWidth, int deviceCellHeight) {
		// Example: with spanX 2, spanY 1 and cells of 100 by 120 px, the call passes 200, 120,
		// 200, 120 to setWidgetBounds.
		if(!laidOut) {
			setWidgetBounds(getSpanX() * deviceCellWidth,
					getSpanY() * deviceCellHeight,
					getSpanX() * deviceCellWidth,
					getSpanY() * deviceCellHeight);
		}
	}

	public void clearLaidOut() {
		laidOut = false;
	}

	public void clearHostView() {
		hostView = null;
		laidOut = false;
	}

	public int getInitialCellY() {
		return initialCellY;
	}

	public int getAppWidgetId() {
		return appWidgetId;
	}

	public boolean isReserved() {
		return reserved;
	}

	public ComponentName getComponentName() {
		return componentName;
	}

	public long getProfileId() {
		return profileId;
	}

	@Override
	public String toString() {
		// componentName can be null from the builder, hence the guard before flattenToString.
		String cnStr = "null";
		if (componentName != null) {
			cnStr = componentName.flattenToString();
		}

		return "Widget [mIntent=" + cnStr +
				", mAppWidgetId=" + String.valueOf(appWidgetId) +
				", x=" + String.valueOf(super.getCellX()) +
				", y=" + String.valueOf(super.getCellY()) +
				", spanX=" + String.valueOf(super.getSpanX()) +
				", spanY=" + String.valueOf(super.getSpanY()) +
				"]";
	}
}
