package com.lanvotec.util.bitmap;

import java.util.concurrent.Future;

/**
 * One of the shared bitmap caches that imagecache.BitmapCacheManager hands out: a loader with its
 * own memory cache and a largest decoding size.
 */
public class BitmapCache extends BitmapLoader implements IBitmapCache {

    public void setMaxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    /**
     * Cancels the loads under way and empties the memory cache.
     */
    public void release() {
        synchronized (pending) {
            for (Future<?> future : pending.values()) {
                future.cancel(true);
            }
            pending.clear();
        }
        if (cache != null) {
            cache.clear();
        }
    }
}
