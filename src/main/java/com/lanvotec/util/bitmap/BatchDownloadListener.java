/*
 * Callback pair for a batch of bitmap downloads, with the results matched index by index to the
 * urls.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Hears the end of BitmapUtil.batchDownload, on the main thread: the bitmaps in the order of the
 * urls, null where one did not load. onDownloadFailed is not called by batchDownload.
 */
public interface BatchDownloadListener {

    void onDownloadFinished(String[] urls, Bitmap[] bitmaps);

    void onDownloadFailed(String[] urls);
}
