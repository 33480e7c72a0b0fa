/*
 * Holds static layout rectangles that computeLayout derives from the display, the orientation and
 * several static flags. Callers set fullScreen, margin, scale and hasNavbar first and then call
 * computeLayout. It fills contentRect, then navRect, then titleRect and listRect inside it, and
 * optionally the card widths. Each field is global shared state, and every call overwrites it from
 * the current display metrics.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppConfig;
import com.elmetia.sdk.R;

public class LayoutMetrics {
    public static Rect contentRect = new Rect();
    public static Rect titleRect = new Rect();
    public static Rect listRect = new Rect();
    public static Rect navRect = new Rect();
    /**
     * The whole display, as computeLayout last measured it.
     */
    public static Rect screenBounds = new Rect();

    /**
     * When true, contentRect covers the whole screen and the navbar strip gets zero size.
     */
    public static boolean fullScreen = false;

    /**
     * Gap in pixels kept on each side of the short screen edge when not in full screen.
     */
    public static int margin = 0;
    /**
     * The content's long side divided by its short side. It defaults to 0, which makes the long
     * side 0 until it is set.
     */
    public static float scale;

    /**
     * These three widths are only recomputed when AppConfig.cardLayoutEnabled is true. Otherwise
     * they keep their previous values.
     */
    public static int cardWidth = 0;
    public static int replyWidth = 0;
    public static int innerWidth = 0;

    /**
     * Reserves room for the navbar strip, but only outside full screen.
     */
    public static boolean hasNavbar = false;

    public static void computeLayout(Context c) {
        Resources res = c.getResources();

        DisplayMetrics dm = res.getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        screenBounds.set(0, 0, screenWidth, screenHeight);

        // /////////////////////////////////////////////////
        // screen mode
        boolean isLandscape = c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // ////////////////////////////////////////////////
        // outer window
        if (fullScreen) {
            contentRect.left = 0;
            contentRect.top = 0;
            contentRect.right = screenWidth;
            contentRect.bottom = screenHeight;
        } else {
            int actualMargin = margin;
            if (isLandscape) {
                int statusBarHeight = getStatusBarHeight(c);
                // In landscape the margin is raised to at least half the status bar height.
                actualMargin = Math.max(margin, statusBarHeight / 2);
            }

            // The short screen side minus the margins sets the content's short side. The long side
            // is that value times scale, capped at the long screen side minus twice margin.
            // Example: portrait 1080x1920 with margin 20 and scale 1.5 gives 1040x1560, centred at
            // left 20 and top 180.
            int borderWidth = Math.min(screenWidth, screenHeight)
                    - (actualMargin * 2);
            int borderHeight = (int) (scale * borderWidth);

            int maxBorderHeight = Math.max(screenWidth, screenHeight)
                    - (margin * 2);
            borderHeight = borderHeight <= maxBorderHeight ? borderHeight
                    : maxBorderHeight;

            // In landscape the scaled side runs horizontally, so width and height are swapped.
            int contentWidth = isLandscape ? borderHeight : borderWidth;
            int contentHeight = isLandscape ? borderWidth : borderHeight;

            contentRect.top = (screenHeight - contentHeight) / 2;
            contentRect.bottom = contentRect.top + contentHeight;
            contentRect.left = (screenWidth - contentWidth) / 2;
            contentRect.right = contentRect.left + contentWidth;
        }

        int navInset = res.getDimensionPixelSize(R.dimen.kt_navbar_size);
        // This value is the strip thickness, which is 0 in full screen or when there is no navbar.
        int linkSize = hasNavbar && !fullScreen ? navInset : 0;

        // ////////////////////////////////////////////////
        // navbar
        int titleBarHeight = res
                .getDimensionPixelSize(R.dimen.kt_titlebar_height);

        // In landscape the nav strip runs down the left edge and the title and list sit to its
        // right. In portrait the nav strip sits at the bottom and the list ends where it starts.
        if (isLandscape) {
            navRect.left = contentRect.left;
            navRect.right = linkSize + navRect.left;
            navRect.top = contentRect.top;
            navRect.bottom = contentRect.bottom;

            // title bar
            titleRect.top = contentRect.top;
            titleRect.bottom = titleRect.top + titleBarHeight;
            titleRect.left = navRect.right;
            titleRect.right = contentRect.right;

            // container
            listRect.top = titleRect.bottom;
            listRect.bottom = contentRect.bottom;
            listRect.left = titleRect.left;
            listRect.right = contentRect.right;
        } else {
            navRect.bottom = contentRect.bottom;
            navRect.top = navRect.bottom - linkSize;
            navRect.left = contentRect.left;
            navRect.right = contentRect.right;

            // title bar
            titleRect.top = contentRect.top;
            titleRect.bottom = titleRect.top + titleBarHeight;
            titleRect.left = contentRect.left;
            titleRect.right = contentRect.right;

            // container
            listRect.top = titleRect.bottom;
            listRect.bottom = navRect.top;
            listRect.left = contentRect.left;
            listRect.right = contentRect.right;
        }

        // Here we only adjust card layout metric which needs recompute.
        // Other size can get from resource id directly!
        if (AppConfig.cardLayoutEnabled) {
            // cards
            cardWidth = listRect.width()
                    - ((SysUtils.dip2px(c, 0)
                    + res.getDimensionPixelSize(R.dimen.kt_card_hpadding)
                    + res.getDimensionPixelSize(R.dimen.kt_card_hmargin)) * 2);

            // replies
            replyWidth = listRect.width()
                    - (res.getDimensionPixelSize(R.dimen.kt_card_hpadding) * 2)
                    - res.getDimensionPixelSize(R.dimen.kt_reply_padding);

            // inner left and right padding
            innerWidth = replyWidth
                    - (res.getDimensionPixelSize(R.dimen.kt_card_hpadding) * 2);
        }

    }

    public static int getStatusBarHeight(Context c) {
        int result = 0;
        // Looks up the platform's own dimension by name. If the resource is not found, 0 is
        // returned.
        int resourceId = c.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = c.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
