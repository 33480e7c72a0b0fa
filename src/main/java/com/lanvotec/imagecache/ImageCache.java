/*
 * Keeps a disk cache of images as PNG files, each named by the key that BitmapUtil.generateKey
 * derives from its URL, with cachedKeys as the in-memory list of keys believed to be on disk. init
 * must run first: it sets appContext, builds cachedKeys from the files already in the cache
 * directory and writes a .nomedia marker. saveBitmap and saveStream write files, while loadBitmap
 * and getCachedPath read them back and drop keys whose files are gone. saveBitmap calls trimCache
 * once the list reaches maxCachedImages. After init, every reader and writer of cachedKeys locks
 * the list itself, and appContext is swapped whenever a "kt.activity.changed" notification
 * arrives.
 */
package com.lanvotec.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.storage.EventReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ImageCache {

    /**
     * Replaced by the activity-changed observer registered in init; saveStream, cacheBitmap,
     * loadBitmap and getCachedPath use whatever value this holds at the time they run.
     */
    public static Context appContext;
    /**
     * Holds keys in insertion order: directory-scan order first, then each key that saves and
     * loads add, so trimCache deletes from the front. It is null until init runs.
     */
    public static ArrayList<String> cachedKeys;
    /**
     * A null value turns off init's directory setup and the work of saveBitmap, loadBitmap and
     * getCachedPath.
     */
    public static String imageRootDir = "/.elmetia/images/";
    /**
     * Built once when the class loads, so reassigning imageRootDir later does not change this
     * path. The trailing slash lets callers append a key directly.
     */
    public static String imageCacheDir = imageRootDir + "image_cache/";
    /**
     * Once cachedKeys holds this many keys, saveBitmap starts a trim before recording a new key.
     */
    public static int maxCachedImages = 1000;

    public static void init(Context context) {
        appContext = context;
        // The notification's obj is cast to Context, so whoever posts this name must put a Context
        // there.
        NotificationCenter.addObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        if (data != null && data instanceof Notification) {
                            Notification noti = (Notification) data;
                            if (noti.matchesName("kt.activity.changed")) {
                                appContext = (Context) noti.obj;
                            }
                        }
                    }
                },
                "kt.activity.changed");

        // cachedKeys is rebuilt on each init and starts empty when the directory has to be
        // created.
        if (imageRootDir != null) {
            cachedKeys = new ArrayList<String>();
            String cacheDirPath = getCacheDir(context);
            File cacheDir = new File(cacheDirPath);
            boolean suc = true;
            if (!cacheDir.exists()) {
                suc = cacheDir.mkdirs();
            } else {
                //scan the image cache directory, add keys to cachedKeys
                //the cache key is also the file name of cached image
                File[] files = cacheDir.listFiles();
                String fileName;
                int idx;
                // listFiles() returns null if the directory cannot be read; no keys are added
                // then.
                for (File file : files != null ? files : new File[0]) {
                    fileName = file.getName();
                    // Only .png files count, so .nomedia and other files are ignored; for example,
                    // "abc.png" yields the key "abc".
                    if (fileName.endsWith(".png")) {
                        idx = fileName.length() - ".png".length();
                        cachedKeys.add(fileName.substring(0, idx));
                    }
                }
            }
            // suc stays true when the directory already existed and is false only when mkdirs
            // failed, in which case no marker is written.
            if (suc) {
                // An empty .nomedia file keeps Android's media scanner from indexing the cached
                // images; it is created once and then left in place.
                String nomediaFilePath = cacheDir + "/.nomedia";
                File nomediaFile = new File(nomediaFilePath);
                if (!nomediaFile.exists()) {
                    try {
                        FileOutputStream fos = new FileOutputStream(nomediaFile);
                        fos.close();
                    } catch (Exception e) {
                        KTLog.e("KTImageCache", "initImageCache failed", e);
                    }
                }
            }
        }
    }

    /**
     * Copies the stream to <key>.png in the cache directory and returns that path. It returns null
     * when appContext is unset, the directory cannot be made or the copy throws. The stream is not
     * closed here. This method does not add the key to cachedKeys; loadBitmap or the next init
     * picks the file up.
     */
    public static String saveStream(String url, InputStream stream) {
        String cachePath = null;
        if (appContext != null) {
            String path = null;
            try {
                String cachedFileName = BitmapUtil.generateKey(url);
                String cacheDirPath = getCacheDir(appContext);
                File cacheDir = new File(cacheDirPath);
                if (cacheDir.exists() || cacheDir.mkdirs()) {
                    path = cacheDir + "/" + cachedFileName + ".png";
                    FileOutputStream fileOutputStream = new FileOutputStream(path);
                    // Copies in 20 KB chunks; read returns -1 at end of stream, which ends the
                    // loop.
                    byte[] temp = new byte[20 * 1024];
                    int i = 0;
                    while ((i = stream.read(temp)) > 0) {
                        fileOutputStream.write(temp, 0, i);
                    }
                    fileOutputStream.close();
                    return path;
                }
            } catch (Exception e) {
                KTLog.d("KTImageCache", "", e);
                // path is set only after the directory is ready, so a failure before that deletes
                // nothing; otherwise the partial file is removed.
                if (!TextUtils.isEmpty(path)) {
                    File ftmp = new File(path);
                    if (ftmp.exists()) {
                        ftmp.delete();
                    }
                }
            }
        }
        return cachePath;
    }

    /**
     * Saves only when more than 20 MB of heap remains; otherwise the bitmap is not cached and
     * nothing is reported.
     */
    public static void cacheBitmap(final String url, final Bitmap bitmap, boolean async) {
        Runtime runtime = Runtime.getRuntime();
        // 剩余内存
        long freeSize = 0L;
        // 总内存 - 已用内存
        long tempNotUsedSize = 0L;

        // The obtainable heap is the room left to grow (maxMemory - totalMemory) plus the free
        // part of what is already allocated. For example, max 256 MB, total 200 MB and free 10 MB
        // give 66 MB, which is converted to KB and compared with 20480 KB.
        tempNotUsedSize = runtime.maxMemory() - runtime.totalMemory();
        freeSize = tempNotUsedSize + runtime.freeMemory();
        freeSize = freeSize / 1024;

        if (freeSize > 20 * 1024) {
            if (async) {
                final int maxSide = Math.max(bitmap.getHeight(), bitmap.getWidth());
                // Remote URLs whose longer side is at least 800 px go to getThreadPool(2);
                // everything else, including large local images, goes to the default pool. Each
                // task reads appContext only when it runs.
                if (url.startsWith("http") && maxSide >= 800) {
                    try {
                        // large remote images are written on a separate pool
                        BitmapUtil.getThreadPool(2).execute(new Runnable() {
                            @Override
                            public void run() {
                                saveBitmap(appContext, url, bitmap);
                            }
                        });
                    } catch (Exception e) {
                        KTLog.d("KTImageCache", "", e);
                    }
                } else {
                    try {
                        BitmapUtil.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                saveBitmap(appContext, url, bitmap);
                            }
                        });
                    } catch (Exception e) {
                        KTLog.d("KTImageCache", "", e);
                    }
                }
            } else {
                // The synchronous path writes on the calling thread.
                saveBitmap(appContext, url, bitmap);
            }
        }
    }

    public static void trimCache(final Context context) {
        //trim the cache
        final ArrayList<String> keys = new ArrayList<String>();
        // When saveBitmap calls this method it already holds this lock, and the lock is reentrant.
        // The copy lets the background task work without holding the lock.
        synchronized (cachedKeys) {
            keys.addAll(cachedKeys);
        }
        try {
            BitmapUtil.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // The task deletes the first max(200, size - 1000) keys: with 1000 keys, 200
                    // go; with 1500 keys, 500 go.
                    int cnt = Math.max(200, keys.size() - 1000);
                    ArrayList<String> delKeys = new ArrayList<String>();
                    for (int i = 0; i < cnt; i++) {
                        String key = keys.get(i);
                        // getCacheDir ends with a slash, so the key is appended directly.
                        String cachedPath = getCacheDir(context) + key + ".png";
                        File file = new File(cachedPath);
                        if (file.exists()) {
                            if (file.delete()) {
                                if (KTLog.isLogOn()) {
                                    KTLog.v("KTImageCache", "deleted cached file: " + cachedPath);
                                }
                            }
                        }
                        // A key is dropped even if its file was missing or could not be deleted.
                        delKeys.add(key);
                    }
                    // Keys added while the task ran are kept; each remove drops one occurrence of
                    // a deleted key.
                    synchronized (cachedKeys) {
                        for (String k : delKeys) {
                            cachedKeys.remove(k);
                        }
                    }
                }
            });
        } catch (Exception e) {
            KTLog.d("KTImageCache", "", e);
        }
    }

    /**
     * Synchronized on the class, so saves from pool threads run one at a time. The key is recorded
     * before the file is written, and a key already in the list ends the call, so an existing file
     * is not rewritten. Failures are reported through EventReport with the URL and the bitmap.
     */
    public static synchronized void saveBitmap(Context context, String url, Bitmap bitmap) {
        if (imageRootDir != null) {
            try {
                KTLog.v("KTImageCache", "cacheImage,url->" + url);
                String cachedFileName = BitmapUtil.generateKey(url);
                KTLog.v("KTImageCache", "cacheImage,fileName->" + cachedFileName);
                synchronized (cachedKeys) {
                    if (cachedKeys.contains(cachedFileName)) {
                        return;
                    } else {
                        //trim the cache
                        if (cachedKeys.size() >= maxCachedImages) {
                            // The trim runs asynchronously, so the list can briefly hold more than
                            // maxCachedImages keys.
                            trimCache(context);
                        }
                        cachedKeys.add(cachedFileName);
                    }
                }

                String cacheDirPath = getCacheDir(context);
                File cacheDir = new File(cacheDirPath);
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                String cachedFilePath = cacheDir + "/" + cachedFileName + ".png";
                FileOutputStream fileOutputStream = new FileOutputStream(cachedFilePath);
                // The quality value is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
            } catch (Exception e) {
                EventReport.submit(ImageCache.class, "Bitmap", "cache2File", "exception", url + ",bitmap=" + bitmap);
            }
        }
    }

    /**
     * Reads from the directory getCacheDir picks, the same one saveBitmap writes to.
     */
    public static Bitmap loadBitmap(String url, int maxW, int maxH) {
        KTLog.v("KTImageCache", "loadCachedImage,url->" + url + ",maxW->" + maxW + ",maxH->" + maxH);
        // Returns null when caching is off, appContext is unset, the file is missing or reading it
        // throws.
        if (imageRootDir != null) {
            Bitmap img = null;
            String cachedFileName = BitmapUtil.generateKey(url);
            KTLog.v("KTImageCache", "loadCachedImage,fileName->" + cachedFileName);
            if (appContext != null) {
                try {
                    File imgFile = new File(getCacheDir(appContext) + cachedFileName + ".png");
                    // Keeps cachedKeys in step with disk: a missing file drops its key and a
                    // present file adds its key, so files written by saveStream become visible to
                    // getCachedPath after a load.
                    if (!imgFile.exists()) {
                        synchronized (cachedKeys) {
                            cachedKeys.remove(cachedFileName);
                        }
                    } else {
                        synchronized (cachedKeys) {
                            if (!cachedKeys.contains(cachedFileName)) {
                                cachedKeys.add(cachedFileName);
                            }
                        }
                        // maxW and maxH are passed to BitmapUtil.optimizeBitmap along with the
                        // file path.
                        img = BitmapUtil.optimizeBitmap(imgFile.toString(), maxW, maxH);
                        return img;
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the file path only when the key is listed and its file still exists; otherwise it
     * returns an empty string, not null. A listed key whose file has vanished is dropped from the
     * list.
     */
    public static synchronized String getCachedPath(String url) {
        synchronized (cachedKeys) {
            String cachedFileName = BitmapUtil.generateKey(url);
            String localUri = "";
            if (imageRootDir != null && cachedKeys != null && cachedKeys.contains(cachedFileName)) {
                try {
                    File imgFile = new File(getCacheDir(appContext) + cachedFileName + ".png");
                    if (!imgFile.exists()) {
                        cachedKeys.remove(cachedFileName);
                    } else {
                        localUri = imgFile.toString();
                    }
                } catch (Exception e) {
                    KTLog.d("KTImageCache", "isImageCached failed", e);
                }
            }
            return localUri;
        }
    }

    /**
     * Uses shared external storage when SysUtils reports it available, else the app's internal
     * files directory, followed by imageCacheDir. If the storage state changes between calls, the
     * result points at a different directory.
     */
    public static String getCacheDir(Context context) {
        String cacheDirPath = (SysUtils.isExternalStorageAvailabe(context) ?
                Environment.getExternalStorageDirectory() : context.getFilesDir()) + imageCacheDir;
        return cacheDirPath;
    }
}
