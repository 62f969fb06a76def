package com.garrobex.blackberrylauncher.items;

import android.appwidget.AppWidgetProviderInfo;

/**
 * A widget preview to render: the provider and the cell span and pixel sizes to render it at. The
 * string form is the cache key, unique per provider, user and size.
 */
public class IconRequest {
    public final AppWidgetProviderInfo info;
    public final int spanX;
    public final int spanY;
    public final int width;
    public final int height;
    public final int maxWidth;
    public final int maxHeight;

    public IconRequest(AppWidgetProviderInfo info, int spanX, int spanY, int width, int height, int maxWidth,
                       int maxHeight) {
        this.info = info;
        this.spanX = spanX;
        this.spanY = spanY;
        this.width = width;
        this.height = height;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public String toString() {
        String provider = info == null || info.provider == null ? "null" : info.provider.flattenToString();
        String user = info == null || info.getProfile() == null ? "null" : info.getProfile().toString();
        return provider + "/" + user + "/" + spanX + "x" + spanY + "/" + width + "x" + height + "/" + maxWidth
                + "x" + maxHeight;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IconRequest && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
