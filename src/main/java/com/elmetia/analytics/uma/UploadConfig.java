/*
 * Limits for flush timing, batch size and cache trimming that EventUploader reads.
 */
package com.elmetia.analytics.uma;

public class UploadConfig {
	long flushIntervalMs = 30 * 1000;
	long maxAgeMs = 4 * 30 * 1000;

	int flushCount = 80;
	int maxCacheSize = 200;
	int trimCount = 50;
}
