package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Hears the end of BitmapUtil.batchDownload, on the main thread: every bitmap loaded (in the
 * order of the urls), or at least one failed.
 */
public interface BatchDownloadListener {

    void onDownloadFinished(String[] urls, Bitmap[] bitmaps);

    void onDownloadFailed(String[] urls);
}
