/*
 * Lazily builds four shared BitmapCache instances, held in static fields, each backed by a
 * BitmapMemoryCache sized from the Java heap at first use. On SDK 12 and above the size comes from
 * the kilobytes currently available, with a cap for each cache; below that it comes from fixed or
 * clamped counts. Each getter builds its cache once and returns the same object until
 * releaseLargeCache or releaseAll releases it and nulls the field, so the next getter call
 * measures memory again and builds a new one.
 */
package com.elmetia.imagecache;

import android.os.Build;

import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.BitmapMemoryCache;
import com.elmetia.core.AppContext;
import com.elmetia.sdk.R;

/**
 * 
 * 图片cache管理，专门创建统一的几个cache实例，供各处使用
 */

public class BitmapCacheManager {
	public static BitmapCache thumbnailCache; // 缩略图cache
	public static BitmapCache normalCache; // 普通图片cache
	public static BitmapCache largeCache; // 大图cache
	public static BitmapCache persistentCache; // 持久cache
	/**
	 * Only getInstance sets this and only releaseAll clears it; the cache getters are static and
	 * never read it.
	 */
	public static BitmapCacheManager instance;

	/**
	 * 返回一个cache管理类，供cache使用
	 */
	public static BitmapCacheManager getInstance() {
		if (instance == null) {
			instance = new BitmapCacheManager();
		}
		return instance;
	}

	/**
	 * 缩略图cache
	 */
	public static BitmapCache getThumbnailCache() {
		if (thumbnailCache == null) {
			thumbnailCache = new BitmapCache();

			Runtime rt = Runtime.getRuntime();
			long max = rt.maxMemory();
			long total = rt.totalMemory();
			long free = rt.freeMemory();
			// Heap headroom in KB: max minus total is heap not yet allocated, plus the free part
			// of what is allocated. For example, max 256 MB, total 64 MB and free 16 MB give 208
			// MB, which is 212992 KB.
			long available = (max - total + free) / 1024;// free memory

			// 根据不同系统设置合适的大小。
			BitmapMemoryCache cache;
			// With 212992 KB available, a quarter is 53248, but one eighth of max heap is 262144 /
			// 8 = 32768, so the cache gets 32768.
			if (Build.VERSION.SDK_INT >= 12) {
				// 1/4的剩余内存
				int quarterAvailable = (int) available / 4;
				long eighthMax = rt.maxMemory() / 1024 / 8;
				quarterAvailable = (int) Math.min(eighthMax, quarterAvailable);
				cache = new BitmapMemoryCache(quarterAvailable);
			} else {
				// 10--150
				final int memClass = Math.min(150, Math.max(10, (int) (available / 1024) * 2));
				// memClass is available MB times two, clamped to 10..150: 24576 KB gives 24 MB and
				// then 48, 2 MB gives 4 and then the floor of 10, and anything above 75 MB hits
				// 150. The same value is passed as both constructor arguments.
				cache = new BitmapMemoryCache(memClass, memClass);
			}
			thumbnailCache.setCache(cache);
			thumbnailCache.setMaxSize(180, 180);
		}
		return thumbnailCache;
	}

	/**
	 * 显示普通图片
	 */
	public static BitmapCache getNormalCache() {
		if (normalCache == null) {
			normalCache = new BitmapCache();

			BitmapMemoryCache cache;
			if (Build.VERSION.SDK_INT >= 12) {
				Runtime rt = Runtime.getRuntime();
				long max = rt.maxMemory();
				long total = rt.totalMemory();
				long free = rt.freeMemory();
				long available = (max - total + free) / 1024;// free memory

				// Half of available, capped at one eighth of max heap: 212992 / 2 = 106496 against
				// 32768 gives 32768. On large heaps this matches the thumbnail size.
				int oneThirdAvailable = (int) available / 2;
				long eighthMax = rt.maxMemory() / 1024 / 8;
				oneThirdAvailable = (int) Math.min(eighthMax, oneThirdAvailable);
				cache = new BitmapMemoryCache(oneThirdAvailable);
			} else {
				// Older systems get fixed counts instead of a KB figure.
				cache = new BitmapMemoryCache(3, 6);
			}

			normalCache.setCache(cache);
			int normalDefaultWidth = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_bitmap_size_normal);
			normalCache.setMaxSize(480, 480);
		}
		return normalCache;
	}

	/**
	 * 永久cache
	 */
	public static BitmapCache getPersistentCache() {
		if (persistentCache == null) {
			persistentCache = new BitmapCache();
			BitmapMemoryCache cache;
			if (Build.VERSION.SDK_INT >= 12) {
				Runtime rt = Runtime.getRuntime();
				long max = rt.maxMemory();
				long total = rt.totalMemory();
				long free = rt.freeMemory();
				long available = (max - total + free) / 1024;// free memory

				// Same half-of-available formula as the normal cache, with the same eighth-of-heap
				// cap.
				int oneThirdAvailable = (int) available / 2;

				// NOTE: 给persistent cache的空间，不超过剩余的一半，避免过多，影响了其他cache。
				long eighthMax = rt.maxMemory() / 1024 / 8;
				oneThirdAvailable = (int) Math.min(eighthMax, oneThirdAvailable);
				cache = new BitmapMemoryCache(oneThirdAvailable);
			} else {
				cache = new BitmapMemoryCache(3, 6);
			}

			persistentCache.setCache(cache);
			AppContext.getContext();
		}
		// Runs on every call, not only on creation, so the returned instance is always flagged
		// persistent.
		persistentCache.setPersistent(true);
		return persistentCache;
	}

	/**
	 * 大图cache
	 */

	public static BitmapCache getLargeCache() {
		if (largeCache == null) {
			largeCache = new BitmapCache();

			BitmapMemoryCache cache;
			if (Build.VERSION.SDK_INT >= 12) {
				Runtime rt = Runtime.getRuntime();
				long max = rt.maxMemory();
				long total = rt.totalMemory();
				long free = rt.freeMemory();
				long available = (max - total + free) / 1024;// free memory
				// The large cache takes all available KB up to 8192: 212992 gives 8192, while 5000
				// stays 5000.
				available = Math.min((int) available, 8192);
				cache = new BitmapMemoryCache((int) available);
			} else {
				cache = new BitmapMemoryCache(1, 2);
			}

			largeCache.setCache(cache);
			int largeDefaultWidth = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_bitmap_size_large);
			largeCache.setMaxSize(1280, 1280);
		}
		return largeCache;
	}

	/**
	 * 清除largecache
	 */
	public static void releaseLargeCache() {
		// Releasing and nulling makes the next getLargeCache rebuild. Calling again when it is
		// already null does nothing.
		if (largeCache != null) {
			largeCache.release();
			largeCache = null;
		}
	}

	public static void releaseAll() {
		// Each cache is released and nulled, so later getter calls rebuild it from current memory.
		// instance is cleared too, so getInstance creates a new manager.
		releaseLargeCache();
		if (normalCache != null) {
			normalCache.release();
			normalCache = null;
		}
		if (thumbnailCache != null) {
			thumbnailCache.release();
			thumbnailCache = null;
		}
		if (persistentCache != null) {
			persistentCache.release();
			persistentCache = null;
		}

		instance = null;
	}

}
