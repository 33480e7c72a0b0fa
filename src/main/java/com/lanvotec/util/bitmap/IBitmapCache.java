/*
 * Declares a single operation: load a url and report the outcome to the listener.
 */
package com.lanvotec.util.bitmap;

/**
 * A shared bitmap cache that loads what it does not hold.
 */
public interface IBitmapCache {

    void load(String url, BitmapLoadListener listener);
}
