/*
 * A static shortcut that makes a fetcher per call, sets persistence from cacheEnabled and starts
 * the load inherited from BitmapLoader.
 */
package com.lanvotec.util.bitmap;

import android.content.Context;

/**
 * Fetches single images, such as avatars, for one-off uses; with the cache enabled (persistent)
 * they are also kept in the disk cache.
 */
public class ImageFetcher extends BitmapLoader {

    public static void load(Context context, String url, BitmapLoadListener listener, boolean cacheEnabled) {
        // A new instance is made for each call, so requests share no fetcher state.
        ImageFetcher fetcher = new ImageFetcher();
        fetcher.setPersistent(cacheEnabled);
        fetcher.load(url, listener);
    }
}
