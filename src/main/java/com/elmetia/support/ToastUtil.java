package com.elmetia.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.elmetia.core.AppContext;

import java.util.Locale;

/**
 * Small helpers the SDK's pages share: toasts, filling a localized text's placeholders, sized
 * image URLs, digit grouping, joining name lists, and the device id.
 */
public class ToastUtil {

    private static Handler mainHandler;

    /**
     * Shows a short toast with a string resource.
     */
    public static void showToast(int resId) {
        showToast(AppContext.getContext().getString(resId));
    }

    /**
     * Shows a short toast on the main thread, from whatever thread calls it. An empty text shows
     * nothing.
     */
    public static void showToast(final CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            synchronized (ToastUtil.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(show);
        }
    }

    /**
     * Fills the placeholders of a localized text (%1$s, %2$d, ...) with the values, in order.
     */
    public static String format(String pattern, Object... values) {
        return String.format(Locale.getDefault(), pattern, values);
    }

    /**
     * The address of an image resized by the server to fit width by height pixels: the size goes
     * in the query parameters w and h. An empty url and a url that is not http(s) (a local file)
     * come back as they are.
     */
    public static String buildImageUrl(String url, int width, int height) {
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "w=" + width + "&h=" + height;
    }

    /**
     * Groups the digits of a number with commas, groupSize digits a group from the right:
     * formatNumber("1234567", 3) is "1,234,567"; a leading minus sign stays in front.
     */
    public static String formatNumber(String digits, int groupSize) {
        if (digits == null || groupSize <= 0) {
            return digits;
        }
        StringBuilder sb = new StringBuilder(digits);
        int start = digits.startsWith("-") ? 1 : 0;
        for (int i = sb.length() - groupSize; i > start; i -= groupSize) {
            sb.insert(i, ',');
        }
        return sb.toString();
    }

    /**
     * The names of the first array followed by those of the second, e.g. a page's event names
     * with those its parent listens for.
     */
    public static String[] mergeArrays(String[] first, String[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /**
     * The device's Android id.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
