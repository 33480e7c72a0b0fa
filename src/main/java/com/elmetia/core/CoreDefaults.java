/*
 * Fixed pixel sizes, upload limits and a timeout shared across the SDK as static fields. Only
 * maxVideoDurationMillis, maxVideoBytes and the fields of videoSignature are not final, so only
 * they can change while the SDK runs. VideoSignature.load() copies values from the game's
 * configuration over its defaults.
 */
package com.elmetia.core;

import android.content.Context;

import org.json.JSONObject;

/**
 * The SDK's fixed sizes and limits. Image sizes are in pixels and are what the image URLs ask the
 * server to resize to (see ToastUtil.buildImageUrl). The video limits are the defaults until the
 * game's configuration sets them.
 */
public class CoreDefaults {
	/** Square thumbnails of topic images, categories and videos. */
	public static final int thumbSize = 200;
	/** Square icons: reward items, vote options, small user grids. */
	public static final int iconSize = 120;
	/** Square images of middle size: game icons, chat avatars, redemption items, tab icons. */
	public static final int imageSize = 180;
	/** Avatars in lists and on the user's own card. */
	public static final int avatarSize = 120;
	public static final int avatarSizeSmall = 80;
	public static final int avatarSizeMedium = 160;
	/** Images shown inside a row, e.g. chat pictures and profile banners. */
	public static final int imageWidth = 480;
	/**
	 * Paired with imageWidth: 480 by 480 gives row images a square box.
	 */
	public static final int imageHeight = 480;
	/** Images shown across the window. */
	public static final int imageWidthLarge = 720;
	/**
	 * 720 wide by 1280 high is a portrait frame, taller than it is wide.
	 */
	public static final int imageHeightLarge = 1280;
	/** Pictures of chat messages from others. */
	public static final int chatImageWidth = 320;
	public static final int chatImageHeight = 320;
	/** Banners of the top players. */
	public static final int bannerWidth = 720;
	/**
	 * 720 by 240 makes a banner three times as wide as it is high.
	 */
	public static final int bannerHeight = 240;
	/** The longest side a picked photo is scaled down to before it is sent. */
	public static final int maxImageSize = 1280;
	/** JPEG quality of the pictures and avatars sent. */
	public static final int jpegQuality = 80;
	/** The most photos a topic holds. */
	public static final int maxImages = 9;
	/** The longest video that can be posted, in milliseconds. */
	public static long maxVideoDurationMillis = 5 * 60 * 1000L;
	/** The largest video that can be posted, in bytes. */
	public static long maxVideoBytes = 50 * 1024 * 1024L;
	/** How long a request that loads a whole page waits for the server, in milliseconds. */
	public static final int defaultTimeout = 20 * 1000;
	/** The video signature: where it shows in a playing video and how long its preview runs. */
	public static final VideoSignature videoSignature = new VideoSignature();

	/**
	 * The version of this SDK, sent with the analytics events and compared with the versions that
	 * the share plugins need.
	 */
	public static String getSdkVersion(Context context) {
		return "1.2.0";
	}

	/**
	 * The video_config.signature part of the game's configuration: show_time, the millisecond
	 * of a playing video at which its signature shows, and duration, the length in milliseconds
	 * of the signature preview. A missing part or key keeps the value before.
	 */
	public static class VideoSignature {
		/**
		 * Before load() runs, the signature shows 10 000 ms (10 s) into playback.
		 */
		public int showTime = 10 * 1000;
		/**
		 * The preview length defaults to 15 000 ms and is loaded from the "duration" key, not a
		 * key named after the field.
		 */
		public int maxDuration = 15 * 1000;

		public void load(JSONObject json) {
			// A null object, such as a configuration without the signature part, leaves both
			// values as they were.
			if (json != null) {
				// optInt falls back to the current value, so a key that is missing or not a number
				// keeps it; e.g. {"show_time":5000} sets showTime to 5000 and leaves maxDuration
				// at 15000.
				showTime = json.optInt("show_time", showTime);
				maxDuration = json.optInt("duration", maxDuration);
			}
		}
	}
}
