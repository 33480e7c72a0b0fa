/*
 * Holds global maximum image width and height settings and hands initialization to ImageCache.
 */
package com.lanvotec.config;

import android.content.Context;

import com.lanvotec.imagecache.ImageCache;

public class CacheConfig {

    public static int maxWidth = 1024;
    public static int maxHeight = 1024;

    public static void init(Context context) {
        ImageCache.init(context);
    }
}
