/*
 * Keeps bitmaps in an LruCache by string key, either weighted in kilobytes through sizeOf or
 * capped by count with an early trim in put. Null keys and null bitmaps are ignored.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps kept in memory by key, least recently used first out. Sized either in kilobytes of
 * bitmap data, or, for old systems that cannot measure a bitmap, in a number of bitmaps: when
 * more than max are held, the oldest go until trimTo are left.
 */
public class BitmapMemoryCache {

    public LruCache<String, Bitmap> lru;
    public int trimTo;
    public int maxCount;

    public BitmapMemoryCache(int maxKilobytes) {
        lru = new LruCache<String, Bitmap>(Math.max(1, maxKilobytes)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Integer division rounds down, so a 500-byte bitmap would weigh 0; the floor of 1
                // makes every entry count.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public BitmapMemoryCache(int trimTo, int maxCount) {
        this.trimTo = trimTo;
        this.maxCount = maxCount;
        lru = new LruCache<String, Bitmap>(Math.max(1, maxCount));
    }

    public Bitmap get(String key) {
        return key == null ? null : lru.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        // This trims only in count mode (maxCount stays 0 otherwise) and only for a key not yet
        // held. With maxCount 10 and trimTo 6, the cache is cut to 6 before the eleventh key goes
        // in.
        if (maxCount > 0 && lru.size() >= maxCount && lru.get(key) == null) {
            lru.trimToSize(Math.max(0, Math.min(trimTo, maxCount - 1)));
        }
        lru.put(key, bitmap);
    }

    public void clear() {
        lru.evictAll();
    }
}
