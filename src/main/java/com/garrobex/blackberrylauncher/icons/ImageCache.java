package com.garrobex.blackberrylauncher.icons;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * In-memory LRU of rendered bitmaps keyed by a request string. The loader trims it after a while
 * without requests.
 */
public class ImageCache {
    /**
     * Sizes of the cache.
     */
    public static class CacheParams {
        /** Memory budget in kilobytes: an eighth of the heap by default. */
        public int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    }

    private final LruCache<String, BitmapDrawable> memoryCache;

    public ImageCache(CacheParams params) {
        memoryCache = new LruCache<String, BitmapDrawable>(Math.max(1, params.memCacheSize)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public BitmapDrawable getDrawable(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    public Bitmap getBitmap(String key) {
        BitmapDrawable drawable = getDrawable(key);
        return drawable == null ? null : drawable.getBitmap();
    }

    public void putDrawable(String key, BitmapDrawable drawable) {
        if (key != null && drawable != null) {
            memoryCache.put(key, drawable);
        }
    }

    /**
     * Nothing is held outside memory, so there is nothing to write out.
     */
    public void flush() {
    }

    /**
     * Drops the cached bitmaps after an idle period.
     */
    public void trim() {
        memoryCache.evictAll();
    }

    public void pause() {
    }

    public void stop() {
        memoryCache.evictAll();
    }

    public void close() {
        memoryCache.evictAll();
    }
}
