/*
 * Formats dates as text with two fixed SimpleDateFormat patterns and turns millisecond durations
 * into mm:ss strings.
 */
package com.elmetia.support;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 	时间格式化操作类
 *
 */
public class TimeFormatter {
	
	public static final SimpleDateFormat shortFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
	public static final SimpleDateFormat fullFormat = new SimpleDateFormat("yy-MM-dd HH-mm-ss-SSS");
	
	/**
	 * 格式化精简时间格式，<code>MM-dd HH:mm:ss</code>
	 */
	public static String formatShortTime(Context context, Date date) {
		return shortFormat.format(date);
	}
	
	/**
	 * 格式化完整时间格式,<code>yy-MM-dd HH-mm-ss-SSS</code>
	 */
	public static String formatFullTime(Context context, Date date) {
		return fullFormat.format(date);
	}
	
	/**
	 * Rounds to the nearest second, then prints minutes:seconds with each part zero-padded to two
	 * digits; 59500 ms gives 60 s, so "01:00". Minutes have no cap, so 6000000 ms gives "100:00".
	 */
	public static String formatDuration(long duration) {
		// 对秒数进行四舍五入
		long timeInSeconds = (long) (duration / 1000.0f + 0.5);
		
		long seconds = timeInSeconds % 60;
		StringBuilder sb = new StringBuilder();
		sb.append(seconds <= 9 ? "0" + seconds : seconds + "");
		
		long minutes = timeInSeconds - seconds == 0 ? 0 : (timeInSeconds - seconds) / 60;
		
		sb.insert(0, ":");
		sb.insert(0, minutes <= 9 ? "0" + minutes : minutes + "");
		return sb.toString();
	}
}
