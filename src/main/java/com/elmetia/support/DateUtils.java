/*
 * Static helpers that turn times, durations and counts into display text and check a password
 * against the account rule. They also hold two pieces of process-wide state: the game's channel
 * and the time of the last tap let through. formatTime picks the largest unit that fits below a
 * week and falls back to a dated pattern. formatCount shares trim between its K and M branches.
 */
package com.elmetia.support;

import android.content.Context;
import android.os.SystemClock;

import com.elmetia.sdk.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times shown on topics, replies and messages, counts shown beside them, the password rule of
 * the account pages, the game's channel and a throttle for repeated taps.
 */
public class DateUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /** Taps closer than this to the last one that went through are throttled. */
    private static final long THROTTLE_INTERVAL = 1000L;

    private static String channel;
    private static long lastUnthrottledTime;

    /**
     * How long ago a time in milliseconds was: "Just now" under a minute (and for a time ahead of
     * the clock), then minutes, hours, and days up to a week; older times are shown as their date
     * (yyyy-MM-dd), followed by the time of day (HH:mm) when withTime is set.
     */
    public static String formatTime(Context context, long time, boolean withTime) {
        // Example: a time 90 minutes back gives ago = 5,400,000, which is past HOUR but under DAY,
        // so the hours text gets 5,400,000 / 3,600,000 = 1.
        long ago = System.currentTimeMillis() - time;
        if (ago < MINUTE) {
            return context.getString(R.string.kt_time_just_now);
        } else if (ago < HOUR) {
            return context.getString(R.string.kt_time_minutes_ago, (int) (ago / MINUTE));
        } else if (ago < DAY) {
            return context.getString(R.string.kt_time_hours_ago, (int) (ago / HOUR));
        } else if (ago < 7 * DAY) {
            return context.getString(R.string.kt_time_days_ago, (int) (ago / DAY));
        }
        // The date pattern is read from a string resource, so it follows the app's language; the
        // time of day is appended in 24-hour form.
        String pattern = context.getString(R.string.kt_time_format_year_month_day);
        if (withTime) {
            pattern += " HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * A count as it fits beside a label: 999 as it is, 1200 as "1.2K", 3400000 as "3.4M".
     */
    public static String formatCount(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 1000000) {
            return trim(count / 1000f) + "K";
        }
        return trim(count / 1000000f) + "M";
    }

    private static String trim(float value) {
        // Truncates rather than rounds to one decimal. 1299 gives 1.299, and floor(12.99) / 10 =
        // 1.2, so "1.2K". 2000 gives "2.0", whose ".0" is cut to leave "2K". Locale.US keeps the
        // decimal point a dot.
        String s = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * The password rule of registration, reset and binding: 6 to 18 characters, ASCII letters and
     * digits only. A password that breaks it is refused with a toast naming the rule.
     */
    public static boolean checkPassword(Context context, String password) {
        // getLength gives a null password length 0, so it is refused here and the regex below
        // never sees null.
        int length = getLength(password);
        if (length < 6 || length > 18) {
            ToastUtil.showToast(ToastUtil.format(context.getString(R.string.kt_rule_password), 6, 18));
            return false;
        }
        if (!password.matches("^[a-zA-Z0-9]+$")) {
            ToastUtil.showToast(R.string.kt_rule_password_character);
            return false;
        }
        return true;
    }

    /**
     * The length of a text typed in a field; 0 for none.
     */
    public static int getLength(String text) {
        return text == null ? 0 : text.length();
    }

    /**
     * The channel the game is published through (e.g. the store or the publisher whose accounts
     * log in), as the game set it; null when it set none.
     */
    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String gameChannel) {
        channel = gameChannel;
    }

    /**
     * The time left of a campaign or poll, from a number of seconds: "05:03:09" under a day,
     * "2d 05:03:09" from a day on. A negative time has no text (null).
     */
    public static String formatRemainTime(long seconds) {
        if (seconds < 0) {
            return null;
        }
        // DAY / 1000 is 86,400 seconds. Example: 183,789 seconds is 2 days with 10,989 left, which
        // is 3 hours, 3 minutes and 9 seconds, so "2d 03:03:09".
        long days = seconds / (DAY / 1000);
        long rest = seconds % (DAY / 1000);
        String time = String.format(Locale.US, "%02d:%02d:%02d", rest / 3600, rest / 60 % 60, rest % 60);
        return days > 0 ? days + "d " + time : time;
    }

    /**
     * Whether a tap comes too soon after the last one that was let through (within a second);
     * a tap let through starts the interval again.
     */
    public static synchronized boolean isThrottled() {
        long now = SystemClock.elapsedRealtime();
        // 0 means no tap has passed yet, so the first call is never throttled. A throttled tap
        // leaves the stored time alone, so steady tapping gets one tap through each second.
        // elapsedRealtime is not moved by changes to the wall clock.
        if (lastUnthrottledTime != 0 && now - lastUnthrottledTime < THROTTLE_INTERVAL) {
            return true;
        }
        lastUnthrottledTime = now;
        return false;
    }
}
