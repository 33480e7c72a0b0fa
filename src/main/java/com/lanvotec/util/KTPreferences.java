/*
 * Gives access to the SDK's private SharedPreferences file and writes single values to it, or to
 * another named file, each in its own edit that is committed at once.
 */
package com.lanvotec.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences: its own preferences file, plus named files for other data.
 */
public class KTPreferences {

    public static final String PREFS_NAME = "lanvotec_preferences";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void commit(SharedPreferences.Editor editor) {
        // commit writes to disk synchronously on the calling thread and returns a success flag,
        // which is dropped here.
        editor.commit();
    }

    public static void put(Context context, String key, boolean value) {
        commit(getEditor(context).putBoolean(key, value));
    }

    public static void putString(Context context, String key, String value) {
        commit(getEditor(context).putString(key, value));
    }

    /**
     * Stores the value in the preferences file of the given name instead of the SDK's own.
     */
    public static void putString(Context context, String prefsName, String key, String value) {
        // The file is opened in private mode, so only the app can read it.
        commit(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value));
    }

    public static void remove(Context context, String key) {
        commit(getEditor(context).remove(key));
    }
}
