/*
 * Combines the system version check with a flag set from outside. getEntry builds a fresh
 * ConfigEntry on each call, and isEnabled reads only its supported part.
 */
package com.elmetia.core.config;

import android.os.Build;

/**
 * The video switch: videos are shown, played and posted only when the game's configuration turns
 * video on (AppConfig.refresh) and the system can play them.
 */
public class ConfigManager {
	/** The oldest system the video player runs on. */
	public static final int MIN_SDK_VERSION = Build.VERSION_CODES.JELLY_BEAN;

	/**
	 * Stays false until setEnabled is called, so video stays off until the configuration arrives.
	 */
	private static boolean enabled;

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public static boolean isEnabled() {
		return getEntry().supported;
	}

	/**
	 * The system's support comes first: an old system is refused whatever the configuration says.
	 */
	public static ConfigEntry getEntry() {
		if (Build.VERSION.SDK_INT < MIN_SDK_VERSION) {
			return new ConfigEntry(false, "osVersion");
		}
		if (!enabled) {
			return new ConfigEntry(false, "plugin");
		}
		return new ConfigEntry(true, null);
	}
}
