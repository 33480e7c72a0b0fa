/*
 * Writes each message at debug level under the fixed tag DETelephony.
 */
package com.dataeye.telephony;

import com.lanvotec.util.KTLog;

/**
 * The telephony helpers' log, written through the SDK's log.
 */
class LogUtil {

	static void log(String msg) {
		KTLog.d("DETelephony", msg);
	}
}
