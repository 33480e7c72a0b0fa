/*
 * load wraps each request in a FutureTask that runs on BitmapUtil's thread pool. The task checks
 * the memory cache, otherwise calls loadBitmap and fit, and hands the result to answer, which
 * reports on the main thread. The pending map ties the two threads together: a request id stays in
 * it from load until answer or cancel removes it, and a callback runs only while its id is still
 * there.
 */
package com.lanvotec.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.elmetia.core.AppContext;
import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loads bitmaps on a background thread and answers on the main thread. A bitmap comes from the
 * memory cache when one is set, else from loadBitmap: a web address is downloaded over HTTP,
 * anything else is read as a file; a persistent loader also reads and writes the disk cache
 * (ImageCache). Loaded bitmaps go into the memory cache under the request's cache key.
 */
public class BitmapLoader {

    /**
     * What to load. With a width and height the bitmap is scaled down to fit them (and up too when
     * resize is set), and it is cached apart from other sizes.
     */
    public static class Request {
        public String url;
        public int width;
        public int height;
        public boolean resize;

        public String getCacheKey() {
            if (width > 0 && height > 0) {
                // For example, "a.png" at 100 by 80 gives "a.png@100x80", so each size is cached
                // apart from the full image, whose key is the bare url.
                return url + "@" + width + "x" + height;
            }
            return url;
        }
    }

    /**
     * Static, so ids are unique across all loaders in the process, starting at 1.
     */
    static final AtomicLong nextRequestId = new AtomicLong(1);
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BitmapMemoryCache cache;
    public boolean persistent;
    /**
     * Largest size a bitmap is decoded at (0: no limit).
     */
    public int maxWidth;
    public int maxHeight;
    /**
     * Loads not yet answered or cancelled, by id.
     */
    public Map<Long, Future<?>> pending = new ConcurrentHashMap<Long, Future<?>>();

    public void setCache(BitmapMemoryCache cache) {
        this.cache = cache;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public Bitmap getCachedBitmap(String cacheKey) {
        return cache == null ? null : cache.get(cacheKey);
    }

    public void load(String url, BitmapLoadListener listener) {
        Request request = new Request();
        request.url = url;
        load(request, listener);
    }

    /**
     * Starts the load and returns its id for cancel. The listener hears onLoadStarted, then
     * onLoadFinished with the bitmap or onLoadFailed, all on the main thread.
     */
    public long load(final Request request, final BitmapLoadListener listener) {
        final long id = nextRequestId.getAndIncrement();
        final String url = request.url;
        final String key = request.getCacheKey();
        FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                // The memory cache is checked on the worker thread, so even a hit is reported
                // asynchronously.
                Bitmap bitmap = getCachedBitmap(key);
                if (bitmap == null) {
                    try {
                        bitmap = fit(loadBitmap(AppContext.getContext(), url), request);
                    } catch (Throwable e) {
                        KTLog.d("BitmapLoader", "load failed: " + url, e);
                        bitmap = null;
                    }
                    if (bitmap != null && cache != null) {
                        // The fitted bitmap is stored, so a later request for the same size skips
                        // both loading and scaling.
                        cache.put(key, bitmap);
                    }
                }
                answer(id, url, bitmap, listener);
            }
        }, null);
        pending.put(id, task);
        if (listener != null) {
            // Posted before the task is submitted, so on the main queue it always runs before the
            // answer.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pending.containsKey(id)) {
                        listener.onLoadStarted(url);
                    }
                }
            });
        }
        BitmapUtil.getThreadPool().execute(task);
        return id;
    }

    void answer(final long id, final String url, final Bitmap bitmap, final BitmapLoadListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A missing id means the load was cancelled, so the listener hears nothing; the id
                // is removed even when there is no listener.
                if (pending.remove(id) == null) {
                    return;
                }
                if (listener == null) {
                    return;
                }
                if (bitmap != null) {
                    listener.onLoadFinished(url, bitmap);
                } else {
                    listener.onLoadFailed(url);
                }
            }
        });
    }

    /**
     * The listener of a cancelled load hears nothing more.
     */
    public void cancel(long requestId) {
        Future<?> future = pending.remove(requestId);
        if (future != null) {
            // The worker thread is interrupted, but if it still finishes, answer finds no id and
            // stays silent.
            future.cancel(true);
        }
    }

    /**
     * Gets the bitmap for a source on the calling thread; null when there is none. Subclasses
     * override it for other sources.
     */
    public Bitmap loadBitmap(Context context, String source) {
        if (source == null) {
            return null;
        }
        // The disk cache is used only by a persistent loader, and only once ImageCache.cachedKeys
        // has been set.
        boolean diskCache = persistent && ImageCache.cachedKeys != null;
        if (diskCache) {
            Bitmap cached = ImageCache.loadBitmap(source, maxWidth, maxHeight);
            if (cached != null) {
                return cached;
            }
        }
        try {
            byte[] data;
            if (source.startsWith("http://") || source.startsWith("https://")) {
                data = download(source);
            } else {
                data = readAll(new FileInputStream(new File(source.startsWith("file://") ? source.substring(7) : source)));
            }
            // Decoding is limited by maxWidth and maxHeight, while the request's size is applied
            // later by fit.
            Bitmap bitmap = data == null ? null : BitmapUtil.decode(data, maxWidth, maxHeight);
            if (bitmap != null && diskCache) {
                // Only freshly read bitmaps are written to disk, since a disk hit has already
                // returned above.
                ImageCache.cacheBitmap(source, bitmap, false);
            }
            return bitmap;
        } catch (Exception e) {
            KTLog.d("BitmapLoader", "cannot read " + source, e);
            return null;
        }
    }

    /**
     * The body of an HTTP GET, or null unless the answer is 200.
     */
    static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connection must be made within 15 seconds, and each read waits at most 30 seconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readAll(connection.getInputStream());
        } finally {
            // The connection is closed whether or not a body was read.
            connection.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is always closed, also after a read error.
            in.close();
        }
    }

    static Bitmap fit(Bitmap bitmap, Request request) {
        if (bitmap == null || request.width <= 0 || request.height <= 0) {
            return bitmap;
        }
        // The smaller ratio keeps the aspect: 400 by 200 into 100 by 100 gives 0.25 and a 100 by
        // 50 bitmap.
        float scale = Math.min((float) request.width / bitmap.getWidth(), (float) request.height / bitmap.getHeight());
        // A scale of 1 or more would enlarge, which only resize allows: 400 by 200 into 800 by 800
        // stays as it is, and with resize becomes 800 by 400.
        if (scale >= 1 && !request.resize) {
            return bitmap;
        }
        // Each side is kept at 1 pixel or more, since a very thin image could otherwise round to
        // 0.
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
