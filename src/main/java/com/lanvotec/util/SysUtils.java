/*
 * Stateless helpers that read device state through a Context: display density for unit conversion,
 * the connectivity and Wi-Fi services, the package manager and the current configuration's locale.
 * Failures reading the package or Wi-Fi are logged and give an empty string rather than an
 * exception.
 */
package com.lanvotec.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import java.util.Locale;

/**
 * Device and system helpers: screen units, network and storage state, the app's name and version,
 * the device and its language.
 */
public class SysUtils {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 11 dp at density 1.5 is 16.5,
        // which becomes 17.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        // The same rounding the other way: 17 px at density 1.5 is about 11.33 and gives 11.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * "wifi", "mobile" or the name of another network type; "none" without a connected network.
     */
    public static String getConnectionType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                // Locale.US keeps the lower-casing independent of the device language, so a type
                // name such as "ETHERNET" always becomes "ethernet".
                return info.getTypeName().toLowerCase(Locale.US);
        }
    }

    static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when external storage is mounted and writable.
     */
    public static boolean isExternalStorageAvailabe(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getPacakgeName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // String.valueOf turns the CharSequence label into a String.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    /**
     * The host app's versionName, or "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A package without a versionName also gives an empty string.
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            KTLog.d("SysUtils", "getVersionName failed", e);
            return "";
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The Wi-Fi MAC address, or "" when it cannot be read.
     */
    public static String getMac(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            KTLog.d("SysUtils", "getMac failed", e);
        }
        return "";
    }

    /**
     * The language as iOS names it: "zh-Hans" for simplified Chinese (China, Singapore), "zh-Hant"
     * for other Chinese, else the language code, e.g. "en".
     */
    public static String iOSStyleLanguage(Context context) {
        Locale locale = getLocale(context);
        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            // Only the country decides the script: "zh" with no country, or with "TW" or "HK",
            // gives "zh-Hant".
            return ("CN".equals(country) || "SG".equals(country)) ? "zh-Hans" : "zh-Hant";
        }
        return locale.getLanguage();
    }

    /**
     * Language and country, e.g. "en_US".
     */
    public static String languageCode(Context context) {
        // A locale without a country gives only the language, e.g. "fr".
        return getLocale(context).toString();
    }

    static Locale getLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Uses the configuration's locale, falling back to the JVM default when it is null.
        return locale == null ? Locale.getDefault() : locale;
    }
}
