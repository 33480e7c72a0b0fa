/*
 * Wraps android.util.Log behind one static switch that starts off; debug and verbose calls check
 * it on every call, so setLogOn takes effect from the next line written.
 */
package com.lanvotec.util;

import android.util.Log;

/**
 * The SDK's log. Debug and verbose lines are written only while the log is on (a debug switch
 * that the SDK's config file can turn on); errors and info lines always are.
 */
public class KTLog {

    private static boolean logOn = false;

    public static boolean isLogOn() {
        return logOn;
    }

    public static void setLogOn(boolean on) {
        logOn = on;
    }

    public static void d(String tag, String msg) {
        if (logOn) {
            Log.d(tag, msg);
        }
    }

    /**
     * The throwable's stack trace is written along with the message.
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (logOn) {
            Log.d(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (logOn) {
            Log.v(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
