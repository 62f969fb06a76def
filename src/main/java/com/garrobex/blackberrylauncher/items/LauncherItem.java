/*
 * Base class for items placed on launcher grid pages. It keeps the icon (a default plus an
 * optional override), title, description, page, pin flag, grid cell and span. It also holds
 * pluggable behaviors for copying, clicking, dragging and refreshing. Values arrive from
 * LauncherItemBuilder, whose self-typed setters let subclass builders chain. Most setters that
 * change position, size or look call notifyChanged, which tells the parent GridPanel's listeners.
 */
package com.garrobex.blackberrylauncher.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.garrobex.blackberrylauncher.colorfilter.DrawableHolder;
import com.garrobex.blackberrylauncher.data.GridSize;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.items.actions.Cleanup;
import com.garrobex.blackberrylauncher.items.actions.DisabledClickAction;
import com.garrobex.blackberrylauncher.items.actions.IdentityTransform;
import com.garrobex.blackberrylauncher.items.actions.NoOpCleanup;
import com.garrobex.blackberrylauncher.items.actions.NoOpSourceHandler;
import com.garrobex.blackberrylauncher.items.actions.SourceClickHandler;
import com.garrobex.blackberrylauncher.items.actions.ViewAction;
import com.garrobex.blackberrylauncher.items.actions.ViewableLaunchHandler;
import com.garrobex.blackberrylauncher.items.actions.ViewableTransform;
import com.garrobex.blackberrylauncher.util.AppRemover;
import com.garrobex.common.LauncherApplication;

public abstract class LauncherItem extends ItemBase {
	private boolean selectable = false;
	/**
	 * The background drawable is the default icon and the foreground is the override; the holder's
	 * enabled flag is what hasIconOverride reports.
	 */
	private DrawableHolder icon = new DrawableHolder();
	private String title = null;
	private String description = null;
	protected int page;
	protected boolean pinned;

	/**
	 * Cells start at -1 and spans at 1, matching the builder defaults.
	 */
	private int cellY = -1;
	private int cellX = -1;
	private int spanY = 1;
	private int spanX = 1;

	/**
	 * These start as identity or no-op objects, and their setters ignore null, so copy,
	 * performClick, onDrag and refresh never dereference null.
	 */
	private ViewableTransform labelRenderer = new IdentityTransform();
	private SourceClickHandler clickAction = new NoOpSourceHandler();
	private ViewAction dragHandler = new DisabledClickAction();
	private Cleanup refresher = new NoOpCleanup();

	protected LauncherItem(final LauncherItemBuilder b) {
		super(b);
		// These setters call notifyChanged, which reaches listeners only if a parent is already
		// set.
		setIcon(b.icon);
		setTitle(b.title);
		setDescription(b.description);

		cellX = b.cellX;
		cellY = b.cellY;
		spanX = b.spanX;
		spanY = b.spanY;

		selectable = b.selectable;
	}

	public Drawable getDefaultIcon() {
		return icon.getBackgroundDrawable();
	}

	/**
	 * Prefers the override and falls back to the default icon, unlike getIconOrNull(true), which
	 * stops at a missing override.
	 */
	public Drawable getIconOrDefault() {
		Drawable d = icon.getForegroundDrawable();
		if(d != null) {
			return d;
		}

		return icon.getBackgroundDrawable();
	}

	public boolean hasIconOverride() {
		return icon.isEnabled();
	}

	public boolean isSelectable() {
		return selectable;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getSpanX() {
		return spanX;
	}

	public int getSpanY() {
		return spanY;
	}

	public int getCellX() {
		return cellX;
	}

	public int getCellY() {
		return cellY;
	}

	/**
	 * Returns whatever the installed ViewableTransform makes from this item, so the result depends
	 * on setLabelRenderer.
	 */
	public LauncherItem copy() {
		return labelRenderer.transform(this);
	}

	public boolean isPinned() {
		return pinned;
	}

	public ViewAction getDragHandler() {
		return dragHandler;
	}

	public void refresh() {
		refresher.execute();
	}

	public AppRemover.RemovalPermission getPermission(Context ctx) {
		return AppRemover.RemovalPermission.NOT_ALLOWED;
	}

	/**
	 * Updates both coordinates with a single notification, and sends none when the cell is
	 * unchanged.
	 */
	public void setCell(int x, int y) {
		if(this.cellX != x || this.cellY != y) {
			this.cellX = x;
			this.cellY = y;
			notifyChanged();
		}
	}

	public void setPage(int newPage, boolean pin) {
		if(page != newPage || pinned != pin) {
			page = newPage;
			pinned = pin;
			notifyChanged();
		}
	}

	public void setIcon(Drawable icon) {
		// Compared by reference, so passing the same Drawable instance again does not notify.
		if (this.icon.getBackgroundDrawable() != icon) {
			this.icon.setBackgroundDrawable(icon);
			notifyChanged();
		}
	}

	public void setInfoAction(final ViewAction v) {
		if(v == null) {
			return;
		}

		dragHandler = v;
	}

	public void setRefresher(final Cleanup refresher) {
		if(refresher == null) {
			return;
		}

		this.refresher = refresher;
	}

	public void setLabelRenderer(final ViewableTransform renderer) {
		if(renderer == null) {
			return;
		}

		labelRenderer = renderer;
	}

	public void setClickAction(final SourceClickHandler h) {
		if(h == null) {
			return;
		}

		this.clickAction = h;
	}

	/**
	 * Title and description notify on every call, even when the value is unchanged.
	 */
	public void setTitle(final String title) {
		this.title = title;
		notifyChanged();
	}

	public boolean performClick(View v) {
		// The screen type comes from the grandparent PanelCollection only when the parent reports
		// item type 1; otherwise it stays "unknown".
		ItemBase p = getParent();

		String screenType = "unknown";
		if(p != null && p.getItemType() == 1) {
			PanelCollection pc = (PanelCollection) p.getParent();
			if(pc != null) {
				screenType = pc.getScreenType().toString();
			}
		}

		// A ViewableLaunchHandler also receives this item; any other handler gets only the view
		// and the screen type.
		if(clickAction instanceof ViewableLaunchHandler) {
			return ((ViewableLaunchHandler) clickAction).launch(this, v, screenType);
		} else {
			return clickAction.onClickWithSource(v, screenType);
		}
	}

	/**
	 * Changes to the override and to the default-enabled flag do not call notifyChanged, unlike
	 * setIcon.
	 */
	public void setIconOverride(Drawable drawable) {
		icon.setForegroundDrawable(drawable);
	}

	public void setIconDefault(final boolean enabled) {
		icon.setEnabled(enabled);
	}

	public boolean onDrag(View v) {
		return dragHandler.onClick(v);
	}

	public int getPage() {
		return page;
	}

	public void setDescription(final String description) {
		this.description = description;
		notifyChanged();
	}

	/**
	 * With ignoreProviderIcon true, the override is returned even when null; otherwise a missing
	 * override falls back to the default. Example: with no override, false returns the default
	 * drawable and true returns null.
	 */
	public Drawable getIconOrNull(boolean ignoreProviderIcon) {
		Drawable d = icon.getForegroundDrawable();
		if(d != null || ignoreProviderIcon) {
			return d;
		}

		return icon.getBackgroundDrawable();
	}

	public void setSpanX(final int spanX) {
		// Spans below 1 are ignored; unlike the builder, this setter does not clamp to the grid
		// layout.
		if(spanX < 1) {
			return;
		}

		if(this.spanX != spanX) {
			this.spanX = spanX;
			notifyChanged();
		}
	}

	public void setSpanY(final int spanY) {
		if(spanY < 1) {
			return;
		}

		if(this.spanY != spanY) {
			this.spanY = spanY;
			notifyChanged();
		}
	}

	public void setCellX(final int cellX) {
		if(this.cellX != cellX) {
			this.cellX = cellX;
			notifyChanged();
		}
	}

	public void setSelectable(final boolean selectable) {
		this.selectable = selectable;
	}

	public void setCellY(final int cellY) {
		if(this.cellY != cellY) {
			this.cellY = cellY;
			notifyChanged();
		}
	}

	/**
	 * Unlike setPage, this changes the pin flag without notifying listeners.
	 */
	public void setPinned(final boolean isPinned) {
		this.pinned = isPinned;
	}

	protected void notifyChanged() {
		// Assumes the parent, when present, is a GridPanel; with no parent, nothing is notified.
		GridPanel gp = (GridPanel) getParent();
		if(gp != null) {
			gp.notifyListeners();
		}
	}

	/**
	 * T is the concrete builder type, so each setter's unchecked cast returns the subclass builder
	 * for chaining.
	 */
	public static class LauncherItemBuilder<T extends LauncherItemBuilder> extends ItemBase.ItemBaseBuilder<T> {
		private int cellX = -1;
		private int cellY = -1;
		private Drawable icon;
		private String title;
		private String description;
		private int spanX = 1;
		private int spanY = 1;

		private boolean selectable = false;

		public T withCellX(int x) {
			this.cellX = x;
			return (T) this;
		}

		public T withCellY(int y) {
			this.cellY = y;
			return (T) this;
		}

		public T withIcon(Drawable icon) {
			this.icon = icon;
			return (T) this;
		}

		public T withTitle(final String title) {
			this.title = title;
			return (T) this;
		}

		public T withDescription(final String description) {
			this.description = description;
			return (T) this;
		}

		/**
		 * Values of 0 or less are ignored and leave the default of 1. Larger values are clamped to
		 * the current icon layout's column count. For example, with 4 columns, withSpanX(6) stores 4.
		 */
		public T withSpanX(int spanX) {
			if(spanX > 0) {
				LauncherPreferences lp = LauncherPreferences.getInstance(LauncherApplication.getAppContext());
				GridSize gridSize = lp.getIconLayout();

				if (spanX > gridSize.getColumns()) {
					spanX = gridSize.getColumns();
				}
				this.spanX = spanX;
			}
			return (T) this;
		}

		/**
		 * Same rule as withSpanX, but clamped to the layout's row count.
		 */
		public T withSpanY(int spanY) {
			if(spanY > 0) {
				LauncherPreferences lp = LauncherPreferences.getInstance(LauncherApplication.getAppContext());
				GridSize gridSize = lp.getIconLayout();

				if (spanY > gridSize.getRows()) {
					spanY = gridSize.getRows();
				}
				this.spanY = spanY;
			}
			return (T) this;
		}

		public T withSelectable(boolean selectable) {
			this.selectable = selectable;
			return (T) this;
		}
	}
}
