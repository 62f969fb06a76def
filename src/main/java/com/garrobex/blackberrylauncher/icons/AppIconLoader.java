/*
 * Renders widget-preview bitmaps for icon requests on a background worker and relies on
 * AsyncBitmapLoader for caching, placeholders and cancellation. The constructor sets a 1x1 ALPHA_8
 * placeholder, which loadBitmap scales to each request's width and height while decoding runs.
 * setCacheParams installs a new ImageCache and queues a flush command, and getCachedDrawable reads
 * that cache using the request's string form as the key.
 */
package com.garrobex.blackberrylauncher.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.garrobex.blackberrylauncher.items.IconRequest;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;

public class AppIconLoader extends AsyncBitmapLoader {
    public AppIconLoader(Context context) {
        super(context);
        setPlaceholder(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        Bitmap image = null;
        // Data that is not an IconRequest decodes to null, so nothing is cached or shown for it.
        if (data instanceof IconRequest) {
            IconRequest request = (IconRequest) data;
            image = IconUtils.renderWidgetPreview(
                    LauncherApplication.getContext(), request.info, request.spanX,
                    request.spanY, request.maxWidth, request.maxHeight, null, null);
        }
        return image;
    }

    public BitmapDrawable getCachedDrawable(IconRequest key) {
        if (cache != null && key != null) {
            return cache.getDrawable(key.toString());
        }
        return null;
    }

    public void setCacheParams(ImageCache.CacheParams params) {
        cacheParams = params;
        cache = new ImageCache(params);
        new ControlTask().execute(FLUSH);
    }
}
