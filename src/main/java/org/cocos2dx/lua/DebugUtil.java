/*
 * Static wrappers over android.util.Log at debug, verbose and error level; LogException logs the
 * exception's text together with its stack trace.
 */
package org.cocos2dx.lua;

import android.util.Log;

/**
 * The game's logging, through android.util.Log.
 */
public class DebugUtil {

	public static void LogDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogVerbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void LogErr(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LogException(String tag, Exception e) {
		Log.e(tag, e.toString(), e);
	}
}
