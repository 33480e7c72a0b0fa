/*
 * Joins string arrays into one string for the upload library.
 */
package com.elmetia.qiniu.android.utils;

/**
 * String helpers of the upload library.
 */
public final class StringUtils {

    /**
     * The items joined with the separator, e.g. {"a", "b"} and ";" give "a;b"; null for null.
     */
    public static String join(String[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // An empty array gives an empty string; null items, and a null separator, are appended as
        // the text null by StringBuilder.
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }
}
