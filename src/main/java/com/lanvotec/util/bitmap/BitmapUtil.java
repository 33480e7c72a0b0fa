/*
 * Gathers image helpers: static daemon thread pools built on first request, and two-pass decoding
 * that samples by powers of two and then scales to fit a box. It also encodes JPEG in memory and
 * composites circle, rounded-corner, tiled and crop-mask bitmaps on a canvas. A batch loader
 * collects cache answers in url order. The pools are shared by all callers and are not shut down
 * here; the synchronized getters build each pool once.
 */
package com.lanvotec.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;

import com.lanvotec.util.HashUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Bitmap helpers: the thread pools that image work runs on, decoding within a size, JPEG
 * encoding, round and tiled bitmaps, the crop mask, and cache keys.
 */
public class BitmapUtil {

    static ExecutorService defaultPool;
    /**
     * There is one pool per thread count, so repeated requests for the same count share the same
     * threads.
     */
    static HashMap<Integer, ExecutorService> sizedPools = new HashMap<Integer, ExecutorService>();

    /**
     * The shared pool (four threads) for image work.
     */
    public static synchronized ExecutorService getThreadPool() {
        // Because the method is synchronized, this check-then-create runs once even when callers
        // race.
        if (defaultPool == null) {
            defaultPool = newPool(4);
        }
        return defaultPool;
    }

    /**
     * A pool of the given number of threads, apart from the shared one; one pool per size.
     */
    public static synchronized ExecutorService getThreadPool(int threads) {
        ExecutorService pool = sizedPools.get(threads);
        if (pool == null) {
            pool = newPool(threads);
            sizedPools.put(threads, pool);
        }
        return pool;
    }

    static ExecutorService newPool(int threads) {
        // The pool has a fixed size; Executors rejects a count of zero or less with
        // IllegalArgumentException.
        return Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "BitmapUtil");
                // Daemon threads do not hold the process open; the threads of every pool share the
                // name BitmapUtil.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * The cache key (and cache file name) of an image address.
     */
    public static String generateKey(String url) {
        return HashUtil.hash(url);
    }

    public static byte[] bitmapToJpeg(Bitmap bitmap) {
        return bitmapToJpeg(bitmap, 90);
    }

    public static byte[] bitmapToJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * Decodes an image file no larger than maxWidth x maxHeight (0: no limit), keeping its shape;
     * null when the file is not an image.
     */
    public static Bitmap optimizeBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header into outWidth and outHeight and allocates no
        // pixels. A file that is not an image leaves them negative, so the second decode returns
        // null, which scaleDown passes through.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // For example, a 4000x3000 file with a 1000x1000 limit is sampled by 2 to 2000x1500, and
        // scaleDown then brings it to 1000x750.
        options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return scaleDown(BitmapFactory.decodeFile(path, options), maxWidth, maxHeight);
    }

    /**
     * This takes the same two passes as optimizeBitmap, over bytes already in memory; data must be
     * non-null.
     */
    static Bitmap decode(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return scaleDown(BitmapFactory.decodeByteArray(data, 0, data.length, options), maxWidth, maxHeight);
    }

    static int sampleSize(BitmapFactory.Options bounds, int maxWidth, int maxHeight) {
        int sample = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            // The sample doubles only while both sides would still reach their limits, so sampling
            // never takes a side below its limit and scaleDown does the exact fit. With either
            // limit at 0, no sampling is done.
            while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
        }
        return sample;
    }

    static Bitmap scaleDown(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The bitmap is returned unchanged when it is missing, when there is no limit, or when it
        // already fits the box; it is never scaled up.
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0
                || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        // The smaller ratio fits both sides and keeps the shape. The floor of 1 keeps a thin side
        // from vanishing: 5000x2 into 100x100 gives 100x1.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * A width x height bitmap covered with copies of the drawable resource's bitmap.
     */
    public static Bitmap tiledBitmap(Context context, int resId, int width, int height) {
        // This is null when the resource does not decode, and the result then stays fully
        // transparent.
        Bitmap tile = BitmapFactory.decodeResource(context.getResources(), resId);
        Bitmap result = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        if (tile != null) {
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            // REPEAT on both axes tiles from the top-left corner. The raw width and height are
            // used here, so a size of 0 or less draws nothing on the 1-pixel bitmap.
            new Canvas(result).drawRect(0, 0, width, height, paint);
        }
        return result;
    }

    public static Bitmap createCircleBitmap(Bitmap bitmap) {
        return createCircleBitmapWithBorder(bitmap, 0, 0);
    }

    /**
     * The bitmap's centred square cut to a circle, with a ring of the given width and colour
     * around it when the width is above 0.
     */
    public static Bitmap createCircleBitmapWithBorder(Bitmap bitmap, int borderWidth, int borderColor) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        // The opaque circle drawn first is the stencil: SRC_IN then keeps source pixels only where
        // it lies, including its anti-aliased edge.
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // This takes the largest centred square: a 300x200 bitmap gives size 200 with left 50 and
        // top 0.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderWidth);
            border.setColor(borderColor);
            // A stroke straddles its path, so pulling the radius in by half the width keeps the
            // ring inside the bitmap: width 4 on size 200 spans radii 96 to 100.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
        }
        return result;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        // This uses the same stencil technique as the circle, over the whole bitmap. The bitmap
        // must be non-null, because it is read first.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * The crop mask: a width x height bitmap of maskColor with a centred hole of holeColor, as
     * large as fits with the given aspect ratio (width / height), oval for shape 1 and
     * rectangular otherwise. Returns {mask bitmap, hole Rect}.
     */
    public static Object[] shapeMaskBitmap(Context context, int shape, int width, int height, float aspectRatio,
            int holeColor, int maskColor) {
        Bitmap mask = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        canvas.drawColor(maskColor);
        // An aspect ratio of 0 or less falls back to a square hole.
        float ratio = aspectRatio > 0 ? aspectRatio : 1;
        // The hole is as wide as fits, and its height follows the ratio: 1080x1920 with ratio 1.5
        // gives a 1080x720 hole at left 0, top 600.
        int holeWidth = Math.min(width, Math.round(height * ratio));
        int holeHeight = Math.round(holeWidth / ratio);
        int left = (width - holeWidth) / 2;
        int top = (height - holeHeight) / 2;
        Rect hole = new Rect(left, top, left + holeWidth, top + holeHeight);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(holeColor);
        // SRC replaces the mask's pixels instead of blending over them, so a translucent holeColor
        // stays as given.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        if (shape == 1) {
            canvas.drawOval(new RectF(hole), paint);
        } else {
            canvas.drawRect(hole, paint);
        }
        // Index 0 holds the Bitmap and index 1 the Rect, so callers cast each one.
        return new Object[]{mask, hole};
    }

    /**
     * Loads every url through the cache; the listener hears once all have answered, with null
     * where a bitmap did not load.
     */
    public static void batchDownload(final String[] urls, BitmapCache cache, final BatchDownloadListener listener) {
        // Each answer is stored at its url's index, so the order matches urls whatever order the
        // loads finish in; a failed load leaves null.
        final Bitmap[] bitmaps = new Bitmap[urls.length];
        // This is a one-element array so the anonymous listener can count down a captured final.
        final int[] left = new int[]{urls.length};
        if (urls.length == 0) {
            // With no urls, no load callback would ever fire, so the listener is told through the
            // main looper instead.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFinished(urls, bitmaps);
                }
            });
            return;
        }
        for (int i = 0; i < urls.length; i++) {
            final int index = i;
            cache.load(urls[i], new BitmapLoadListener() {
                @Override
                public void onLoadFinished(String url, Bitmap bitmap) {
                    bitmaps[index] = bitmap;
                    done();
                }

                @Override
                public void onLoadFailed(String url) {
                    done();
                }

                void done() {
                    // Only the answer that brings the count to zero calls the listener, once, on
                    // whichever thread delivered that answer.
                    if (--left[0] == 0) {
                        listener.onDownloadFinished(urls, bitmaps);
                    }
                }
            });
        }
    }
}
