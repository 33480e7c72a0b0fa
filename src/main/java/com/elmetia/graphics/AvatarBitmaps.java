/*
 * Returns a bitmap at once: a cache hit, or the default head while a background load fills the
 * thumbnail cache. The bitmap is then cut round when asked.
 */
package com.elmetia.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.sdk.R;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.BitmapUtil;

/**
 * Avatar bitmaps made at once, for rows that set a bitmap rather than load one: the avatar when
 * it is in the thumbnail cache, else the default head while the avatar loads into the cache for
 * the next time the row is drawn.
 */
public class AvatarBitmaps {

	/**
	 * The avatar of the url (null or empty: the default head), cut to a circle when circle is set,
	 * with a white border of 2 dp when border is set too.
	 */
	public static Bitmap create(Context context, String url, boolean circle, boolean border) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(url)) {
			BitmapCache cache = BitmapCacheManager.getThumbnailCache();
			bitmap = cache.getCachedBitmap(url);
			if (bitmap == null) {
				// The null listener means nobody is told when the load ends; the avatar appears
				// only when create is called again after the image is cached.
				cache.load(url, null);
			}
		}
		if (bitmap == null) {
			// Decoded anew on every miss, since nothing keeps this default bitmap.
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.lanvotec_default_icon_head);
		}
		if (!circle) {
			return bitmap;
		}
		// Without a circle the bitmap is returned as it came from the cache or the decoder.
		return border ? BitmapUtil.createCircleBitmapWithBorder(bitmap, SysUtils.dip2px(context, 2), Color.WHITE)
				: BitmapUtil.createCircleBitmap(bitmap);
	}
}
