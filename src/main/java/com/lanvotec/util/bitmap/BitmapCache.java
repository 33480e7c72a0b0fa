/*
 * Adds setting the decode limit and releasing to a BitmapLoader.
 */
package com.lanvotec.util.bitmap;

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
        // cancel removes entries from pending during this loop; the ConcurrentHashMap key set
        // allows that without a ConcurrentModificationException.
        for (Long id : pending.keySet()) {
            cancel(id);
        }
        if (cache != null) {
            cache.clear();
        }
    }
}
