package com.lormetia.music.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps for ImageLoader, bounded by the total size of the bitmaps held.
 */
public class ImageCache {

    private LruCache<String, Bitmap> memoryCache;

    private ImageCache(Builder builder) {
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, builder.memoryCacheSizeKb)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // In KB, the unit of the cache size; at least 1 so every entry counts.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public synchronized Bitmap get(String key) {
        if (memoryCache == null) {
            return null;
        }
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null && bitmap.isRecycled()) {
            memoryCache.remove(key);
            return null;
        }
        return bitmap;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (memoryCache != null && key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    public synchronized void clear() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     * Drops the cache for good; later gets miss and puts are ignored.
     */
    public synchronized void close() {
        clear();
        memoryCache = null;
    }

    public static class Builder {
        private int memoryCacheSizeKb = 1024;

        /**
         * @param sizeKb the most the cached bitmaps may take together, in KB.
         */
        public Builder setMemoryCacheSize(int sizeKb) {
            this.memoryCacheSizeKb = sizeKb;
            return this;
        }

        ImageCache build() {
            return new ImageCache(this);
        }
    }
}
