/*
 * Builds the views for one promotion unit, choosing a layout from the position's layout code and
 * the optional flags in extra. createViews inflates the layout, fills the network label, title,
 * subtitle, description, button, icon and main image, and hides whatever has no data. It returns
 * the views in a fixed-slot array for the caller to wire up. The main image goes through
 * SizedImageLoader, which resizes its view to the style's width and height limits. setTextOrHide
 * is the shared text helper, and getInstance returns one lazily created provider.
 */
package com.elmetia.promotion.b;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromoteUIProvider;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTRoundRectImageView;

import java.util.Map;

public class AdInstallViewProvider implements KTPromoteUIProvider {

    /**
     * Keys read from the extra map. Each value must be a Boolean, because it is cast without a
     * check.
     */
    public static String roundRectBgKey = "roundrect_bg";
    public static String imageIndentKey = "image_indent";
    public static String bannerLargeKey = "banner_large";

    /**
     * Slots of the returned array: 0 root, 1 title, 2 main image, 3 description, 4 button, 5 icon,
     * 6 subtitle. Returns null when the layout code is not banner, card, popup, fullscreen or
     * page, or when a banner style has neither title nor description.
     */
    @Override
    public View[] createViews(Context context, KTPromoteUnit unit, Map extra) {
        int contentType = unit.contentType();

        String layoutCode = unit.getPosition().configuration.layoutCode;
        CharSequence downloadUrl, appImageUrl;

        downloadUrl = unit.iconUrl();
        appImageUrl = unit.imageUrl();

        boolean banner = false, cardStyle = false, popupStyle = false, fullScreenStyle = false, pageStyle = false;
        boolean showBannerLargeImage = false;
        boolean roundRectBg = false;
        boolean imageIndent = false;
        boolean textHidden;

        banner = "banner".equals(layoutCode);
        // The large-banner flag is honoured only for the banner code. When set, it turns the plain
        // banner off so that the large-banner layout is chosen below.
        if (banner && extra != null && extra.containsKey(bannerLargeKey)) {
            showBannerLargeImage = ((Boolean) extra.get(bannerLargeKey))
                    .booleanValue();
        }
        if (showBannerLargeImage) {
            banner = false;
        }
        cardStyle = "card".equals(layoutCode);
        popupStyle = "popup".equals(layoutCode);
        fullScreenStyle = "fullscreen".equals(layoutCode);
        pageStyle = "page".equals(layoutCode);

        if (extra != null && extra.containsKey(imageIndentKey)) {
            imageIndent = ((Boolean) extra.get(imageIndentKey)).booleanValue();
        }

        // Text counts as hidden only when both title and description are empty.
        textHidden = TextUtils.isEmpty(unit.description())
                && TextUtils.isEmpty(unit.title());

        // The context must be an Activity, or this cast throws.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        int layoutId = 0;
        View installView;
        View[] views = new View[8];

        if (banner) {
            if (textHidden) {
                return null;
            }
            layoutId = R.layout.kt_ad_install_banner_layout;
        } else if (showBannerLargeImage) {
            if (textHidden) {
                return null;
            }
            layoutId = R.layout.kt_ad_install_banner_large_layout;
        } else if (cardStyle) {
            // Card has two layouts, picked by the image_indent flag.
            if (imageIndent) {
                layoutId = R.layout.kt_ad_install_card_layout_imageindent;
            } else {
                layoutId = R.layout.kt_ad_install_card_layout;
            }
        } else if (fullScreenStyle) {
            layoutId = R.layout.kt_ad_install_fullscreen_layout;
        } else if (popupStyle) {
            layoutId = R.layout.kt_ad_install_popup_layout;
        } else if (pageStyle) {
            layoutId = R.layout.kt_ad_install_page_layout;
        }

        if (layoutId == 0) {
            return null;
        }

        installView = inflater.inflate(layoutId, null);
        views[0] = installView;

        if (views != null) {

            Resources resources = context.getResources();
            TextView flagView = (TextView) installView
                    .findViewById(R.id.kt_ad_flag);
            // The label is the ad string plus the network's display name, or the raw network code
            // when no display name is known.
            String network = KTPromoteManager.adNetworkName(unit.adNetwork());
            if (TextUtils.isEmpty(network)) {
                network = unit.adNetwork();
            }
            flagView.setText(context.getString(R.string.kt_ad) + " " + network);

            if (extra != null && extra.containsKey(roundRectBgKey)) {
                roundRectBg = ((Boolean) extra.get(roundRectBgKey))
                        .booleanValue();
            }
            // The rounded background and padding apply only to banner and card. Horizontal padding
            // is card padding plus card margin.
            if (roundRectBg && (banner || cardStyle)) {
                int hPadding = resources
                        .getDimensionPixelSize(R.dimen.kt_card_hpadding)
                        + resources
                        .getDimensionPixelSize(R.dimen.kt_card_hmargin);
                int vPadding = resources
                        .getDimensionPixelOffset(R.dimen.kt_card_vpadding);

                installView.setBackgroundResource(R.drawable.lanvotec_card_bg_with_padding);
                installView.setPadding(hPadding, vPadding, hPadding, vPadding);
            }

            views[1] = installView.findViewById(R.id.kt_ad_title);
            setTextOrHide((TextView) views[1], unit.title());

            views[6] = installView.findViewById(R.id.kt_ad_subtitle);
            setTextOrHide((TextView) views[6], unit.subtitle());

            CharSequence description = unit.description();

            // An empty large-banner description becomes two line breaks, so the text view stays
            // visible and keeps some height.
            if (showBannerLargeImage && TextUtils.isEmpty(description)) {
                description = "\n\n";
            }
            views[3] = installView.findViewById(R.id.kt_ad_content);
            setTextOrHide((TextView) views[3], description);

            views[4] = installView.findViewById(R.id.kt_ad_button);
            // Content type 1 labels the button with the download text; every other type uses the
            // open text.
            setTextOrHide(
                    (TextView) views[4],
                    context.getString(contentType == 1 ? R.string.kt_ad_download
                            : R.string.kt_ad_open));

            boolean downloadIconValid = false;

            views[5] = installView.findViewById(R.id.kt_ad_icon);
            if (views[5] instanceof KTRoundRectImageView) {
                KTRoundRectImageView roundRectImageView = (KTRoundRectImageView) views[5];

                roundRectImageView.setRadius(SysUtils.dip2px(context, 8.0F));
            }
            // A banner with no icon URL falls back to the main image URL for its icon.
            if (banner && TextUtils.isEmpty(downloadUrl)) {
                downloadUrl = appImageUrl;
            }
            // The icon is shown only for a URL starting with http and only when some text is
            // present; otherwise its view is set to gone.
            if (downloadUrl != null && !textHidden) {
                downloadIconValid = downloadUrl.toString().startsWith("http");
            }

            if (views[5] != null) {
                if (downloadIconValid) {
                    views[5].setVisibility(View.VISIBLE);

                    final ImageLoader loader = new ImageLoader(
                            (ImageView) views[5],
                            BitmapCacheManager.getPersistentCache());
                    loader.setPlaceholderResId(-1);

                    BitmapLoader.Request stickerRequest = new BitmapLoader.Request();
                    stickerRequest.url = downloadUrl.toString();
                    stickerRequest.width = CoreDefaults.iconSize;
                    stickerRequest.height = CoreDefaults.iconSize;
                    stickerRequest.resize = true;
                    loader.display(stickerRequest, views[5], true);
                } else {
                    views[5].setVisibility(View.GONE);
                }
            }

            views[2] = installView.findViewById(R.id.kt_app_image);
            if (views[2] != null && appImageUrl != null
                    && appImageUrl.toString().startsWith("http")) {
                views[2].setVisibility(View.VISIBLE);

                BitmapLoader.Request imageRequest = new BitmapLoader.Request();
                imageRequest.url = appImageUrl.toString();

                // Default request size; card, popup and large banner lower it to 720 below.
                imageRequest.width = 1280;
                imageRequest.height = 1280;

                SizedImageLoader.SizeConfig sizeConfig = new SizedImageLoader.SizeConfig();
                // Fullscreen fixes the image width to the screen width. Page fixes it to the
                // content width and delays showing the image by 500 ms.
                if (fullScreenStyle) {
                    sizeConfig.minWidth = sizeConfig.maxWidth = resources
                            .getDisplayMetrics().widthPixels;
                } else if (pageStyle) {
                    sizeConfig.maxWidth = LayoutMetrics.contentRect.width();
                    sizeConfig.minWidth = sizeConfig.maxWidth;

                    sizeConfig.delayMillis = 500;
                } else if (cardStyle) {
                    imageRequest.width = 720;
                    imageRequest.height = 720;
                    sizeConfig.maxWidth = LayoutMetrics.cardWidth;
                    if (!roundRectBg) {
                        sizeConfig.maxWidth += resources
                                .getDimensionPixelSize(R.dimen.kt_card_hmargin) * 2;
                    }

                    if (imageIndent && downloadIconValid) {
                        sizeConfig.maxWidth -= resources
                                .getDimensionPixelSize(R.dimen.kt_icon_width)
                                + resources
                                .getDimensionPixelSize(R.dimen.kt_content_padding);
                    }

                    sizeConfig.minWidth = sizeConfig.maxWidth;
                    sizeConfig.maxHeight = Math.max(
                            LayoutMetrics.listRect.width(),
                            LayoutMetrics.listRect.height()) * 2 / 3;
                } else if (popupStyle) {
                    imageRequest.width = 720;
                    imageRequest.height = 720;

                    // Popup width is 80 percent of the content area's shorter side in full-screen
                    // mode and 90 percent otherwise. For example, 1080 by 1920 in full screen
                    // gives 8 * 1080 / 10 = 864.
                    sizeConfig.minWidth = sizeConfig.maxWidth = (LayoutMetrics.fullScreen ? 8
                            : 9)
                            * Math.min(LayoutMetrics.contentRect.width(),
                            LayoutMetrics.contentRect.height())
                            / 10;
                } else if (showBannerLargeImage) {
                    imageRequest.width = 720;
                    imageRequest.height = 720;
                }

                imageRequest.resize = true;

                ImageLoader loader;
                // The large banner uses the plain loader, so the size config built above has no
                // effect for it.
                if (showBannerLargeImage) {
                    loader = new ImageLoader((ImageView) views[2],
                            BitmapCacheManager.getPersistentCache());

                } else {
                    loader = new SizedImageLoader((ImageView) views[2],
                            BitmapCacheManager.getPersistentCache(), sizeConfig);

                }

                loader.setPlaceholderResId(-1);
                loader.display(imageRequest, views[2], true);
            } else {
                if (views[2] != null) {
                    views[2].setVisibility(View.GONE);
                }
            }

            // A fullscreen ad without text keeps only the image by hiding the button and the text
            // container.
            if (fullScreenStyle) {
                if (textHidden) {
                    if (views[4] != null) {
                        views[4].setVisibility(View.GONE);
                    }
                    View content = installView.findViewById(R.id.kt_content);
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
            }
        }

        return views;
    }

    /**
     * Null views are skipped. Null or empty text hides the view instead of showing it blank.
     */
    public static void setTextOrHide(TextView textView, CharSequence text) {
        if (textView != null) {
            if (!TextUtils.isEmpty(text)) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    public static void ignore(String code) {

    }

    public static AdInstallViewProvider instance;

    /**
     * Creates the provider on the first call and returns the same one afterwards.
     */
    public static AdInstallViewProvider getInstance() {
        if (instance == null) {
            instance = new AdInstallViewProvider();
        }
        return instance;
    }

}
