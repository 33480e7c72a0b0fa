/*
 * Static helpers with no shared flow between them. Three of them own process-wide objects, each
 * created on first use under the class lock: the main-thread Handler for toasts, the verification
 * code countdown, and the background executor. Toasts, link opening and string lookups go through
 * AppContext.getContext() rather than a caller's context.
 */
package com.elmetia.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.elmetia.core.AppContext;
import com.elmetia.core.PermissionCallback;
import com.elmetia.open.KTError;
import com.lanvotec.config.Identifiable;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Small helpers the SDK's pages share: toasts, filling a localized text's placeholders, sized
 * image URLs, digit grouping, joining name lists, the recent lists, opening links, asking for a
 * permission, the device's details, and the limiter of verification code requests.
 */
public class ToastUtil {

    /** The error code of a call to a feature that is off for this game. */
    public static final int UNSUPPORTED_FEATURE = 11010;
    /** Seconds a player waits before another verification code can be asked for. */
    public static final int REQUEST_LIMIT_SECONDS = 60;

    private static Handler mainHandler;
    private static CountdownTimer requestLimiter;
    private static ExecutorService workExecutor;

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
        // On the main thread the toast is shown at once. On any other thread it is posted, since a
        // Toast must be made on a thread with a Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            // The handler is created once, under the class lock, so two threads showing their
            // first toast at the same moment do not each make one.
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
        // Locale.getDefault() decides the digits and decimal marks in the result; a value list
        // shorter than the placeholders throws.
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
        // A url that already holds a query gets "&w=100&h=80" for a 100 by 80 size; one without a
        // query gets "?w=100&h=80".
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
        // start keeps a comma from landing right after the minus sign.
        int start = digits.startsWith("-") ? 1 : 0;
        // Commas are inserted from the right, so positions still to be visited do not shift. Trace
        // for "-1234567" with groups of 3: start is 1, and i is 5 then 2, giving "-1234,567" and
        // then "-1,234,567"; i = -1 ends the loop. A length that is a multiple of groupSize stops
        // at i = 0, so no comma leads.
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
        // When either array is null, the other array itself is returned, not a copy.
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

    /**
     * Puts the item at the end of a recent list, the most recent place: an entry with the same id
     * is moved there, and the oldest entries go once the list holds more than max.
     */
    public static <T extends Identifiable> void addRecentItem(T item, List<T> list, int max) {
        // Locks on the list itself, so callers sharing a list must lock it the same way for their
        // own reads.
        synchronized (list) {
            String id = item.getId();
            for (Iterator<T> it = list.iterator(); it.hasNext(); ) {
                T entry = it.next();
                // Every entry with the item's id is removed, not only the first; a null id matches
                // the entries whose id is null.
                if (id == null ? entry.getId() == null : id.equals(entry.getId())) {
                    it.remove();
                }
            }
            list.add(item);
            // Trimming from index 0 drops the oldest entries. With max at 0 or below, the new item
            // goes too and the list ends empty.
            while (list.size() > max) {
                list.remove(0);
            }
        }
    }

    /**
     * Opens a web address in the device's browser. An empty address opens nothing.
     */
    public static void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The activity is started from the application context, not from an activity, so the
        // new-task flag is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppContext.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            KTLog.e("ToastUtil", "no app opens " + url, e);
        }
    }

    /**
     * The countdown every verification code request waits on (REQUEST_LIMIT_SECONDS), shared by
     * the account pages so that a new page cannot ask again before it ends.
     */
    public static synchronized CountdownTimer getRequestLimiter() {
        if (requestLimiter == null) {
            // One countdown for the whole process, so the wait outlives the page that started it.
            requestLimiter = new CountdownTimer(REQUEST_LIMIT_SECONDS, 1);
        }
        return requestLimiter;
    }

    /**
     * The strings of a JSON array, in order; an empty list for none.
     */
    public static List<String> jsonToList(JSONArray array) {
        List<String> list = new ArrayList<String>();
        int length = array == null ? 0 : array.length();
        for (int i = 0; i < length; i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * The error given to a listener when the game called a feature that is off for it.
     */
    public static KTError unsupportedFeatureError() {
        return new KTError(UNSUPPORTED_FEATURE, "This feature is not enabled for the game.");
    }

    /**
     * One background thread for the SDK's file and database work, taken in order.
     */
    public static synchronized ExecutorService getWorkExecutor() {
        if (workExecutor == null) {
            // A single thread runs the tasks one at a time in the order given. As a daemon, it
            // does not keep the JVM from exiting.
            workExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "ElmeTiaWork");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return workExecutor;
    }

    /**
     * A version such as "2.10.3" as a number that orders versions: each of the first three parts
     * takes three digits (2010003). A missing or non-numeric part counts as 0.
     */
    public static int compareVersion(String version) {
        // Trace for "2.10.3": the parts 2, 10 and 3 give ((0 * 1000 + 2) * 1000 + 10) * 1000 + 3 =
        // 2010003. Capping each part at 999 keeps it from spilling into the next, so the largest
        // result, 999999999, fits in an int. Parts after the third are ignored, and "1.2" counts
        // as "1.2.0", which is 1002000.
        String[] parts = version == null ? new String[0] : version.trim().split("\\.");
        int number = 0;
        for (int i = 0; i < 3; i++) {
            int part = 0;
            if (i < parts.length) {
                try {
                    part = Math.min(999, Integer.parseInt(parts[i].trim()));
                } catch (NumberFormatException e) {
                    part = 0;
                }
            }
            number = number * 1000 + part;
        }
        return number;
    }

    /**
     * Answers the callback at once when the permission is held. Otherwise an activity asks the
     * player (the answer comes through PermissionCallback.dispatch), and any other context is
     * answered as refused.
     */
    public static void requestPermission(Context context, PermissionCallback callback) {
        if (context.checkPermission(callback.permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionResult(true, false);
        } else if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = (Activity) context;
            activity.requestPermissions(new String[]{callback.permission}, PermissionCallback.waitFor(callback, activity));
        } else {
            callback.onPermissionResult(false, false);
        }
    }

    /**
     * Adds the device's id, MAC address and screen size (resolution, width x height in pixels).
     */
    public static void putDeviceInfo(Context context, JSONObject json) throws JSONException {
        // widthPixels and heightPixels follow the current orientation, so the same device reports
        // them swapped when rotated.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        json.put("device_id", getDeviceId(context));
        json.put("mac", SysUtils.getMac(context));
        json.put("resolution", metrics.widthPixels + "x" + metrics.heightPixels);
    }

    /**
     * The user agent of the device's web views.
     */
    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
