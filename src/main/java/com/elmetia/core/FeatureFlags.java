/*
 * Keeps one global bit mask of enabled features and tests features against it.
 */
package com.elmetia.core;

/**
 * Optional features of the SDK, one bit each (e.g. 2048 the screenshot share, 8388608 the
 * privacy policy row, 16777216 renaming the user). All are on unless the host narrows
 * enabledFeatures.
 */
public class FeatureFlags {
	public static long enabledFeatures = ~0L;

	/**
	 * Whether every bit of the feature is on.
	 */
	public static boolean isEnabled(long feature) {
		// A mask with several bits counts as on only when all of them are set; e.g. 2048|4096 with
		// only 2048 enabled is off.
		return (enabledFeatures & feature) == feature;
	}
}
