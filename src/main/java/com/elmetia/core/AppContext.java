/*
 * A static holder filled by init and read through the getters. All three getters return null
 * before init, and a later init replaces the values.
 */
package com.elmetia.core;

import android.content.Context;

/**
 * The SDK's hold on its host: the game's activity, with the app key and secret the game started
 * the SDK with.
 */
public class AppContext {

    /**
     * The activity is held statically, so it stays referenced for the whole process.
     */
    private static Context context;
    private static String appKey;
    private static String secret;

    public static void init(Context hostActivity, String key, String appSecret) {
        context = hostActivity;
        appKey = key;
        secret = appSecret;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getSecret() {
        return secret;
    }
}
