/*
 * Base class with empty callbacks, so a listener overrides only the outcomes it cares about.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Hears how one bitmap load goes, on the main thread: started, then finished with the bitmap or
 * failed. Each callback does nothing unless overridden.
 */
public abstract class BitmapLoadListener {

    public void onLoadStarted(String url) {
    }

    public void onLoadFinished(String url, Bitmap bitmap) {
    }

    public void onLoadFailed(String url) {
    }
}
