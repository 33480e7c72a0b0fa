/*
 * Image loader that resizes its target view to the loaded bitmap's aspect ratio, within the limits
 * of a SizeConfig, before the base class shows the bitmap. showBitmap can delay the work on the
 * main looper. onLoaded resizes the view and then calls the base showBitmap, and resizeView
 * computes the final layout size. The config is written to when its maxHeight is zero, so the
 * parent height found then is kept for later images that use the same config.
 */
package com.elmetia.promotion.b;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.sdk.R;

@TargetApi(5)
public class SizedImageLoader extends ImageLoader {

    /**
     * Pixel limits. A zero minWidth or maxHeight means no limit on that side, though resizeView
     * first tries to fill maxHeight from the parent.
     */
    static public class SizeConfig {
        public int minWidth;
        public int maxWidth;
        public int maxHeight;
        public int delayMillis;
    }

    public SizeConfig sizeConfig;

    public SizedImageLoader(ImageView imageView, BitmapLoader bitmapWorker,
                            SizeConfig sizeConfig) {
        super(imageView, bitmapWorker);

        // A null loader is replaced with the normal bitmap cache after the base constructor runs.
        if (bitmapWorker == null) {
            this.bitmapLoader = BitmapCacheManager.getNormalCache();
        }
        this.sizeConfig = sizeConfig;
    }

    @Override
    public void showBitmap(final View view, final Bitmap bitmap,
                              final String url) {
        // A positive delay posts the work to the main thread after that many milliseconds;
        // otherwise it runs at once on the current thread.
        if (sizeConfig.delayMillis > 0) {
            Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    onLoaded(view, bitmap, url);

                    return false;
                }

            });

            handler.sendEmptyMessageDelayed(0, sizeConfig.delayMillis);
        } else {
            onLoaded(view, bitmap, url);
        }
    }

    public void onLoaded(View view, Bitmap bitmap, String url) {
        if (bitmap != null) {
            resizeView(view, bitmap.getWidth(), bitmap.getHeight());
        } else {
            // A failed load clears the view's tag and skips resizing.
            view.setTag(R.id.kt_tag, null);
        }

        // Calls the base implementation directly, so this class's delay in showBitmap is not
        // applied a second time.
        SizedImageLoader.super.showBitmap(view, bitmap, url);
    }

    // Fits the view to the bitmap's aspect ratio within the configured width and height limits.
    public void resizeView(View view, int width, int height) {
        AppContext.getContext();

        view.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams imageParam = view.getLayoutParams();

        if (sizeConfig.maxHeight == 0) {
            View parent = (View) view.getParent();

            if (parent != null) {
                sizeConfig.maxHeight = parent.getMeasuredHeight();
            }
        }

        int limitWidth;
        boolean ratioLimited = false;

        // Landscape images take maxWidth exactly. Others are clamped to maxWidth and then raised
        // to minWidth. Example: 400 by 800 with max 900, min 600 and maxHeight 1000 gives width
        // 600 and height 1200, and the height cap then yields 500 by 1000.
        ratioLimited = width > height;

        if (ratioLimited) {
            limitWidth = sizeConfig.maxWidth;
        } else {
            if (width > sizeConfig.maxWidth) {
                limitWidth = sizeConfig.maxWidth;
            } else {
                limitWidth = width;
            }

            if (sizeConfig.minWidth != 0 && limitWidth < sizeConfig.minWidth) {
                limitWidth = sizeConfig.minWidth;
            }
        }

        int limitHeight = limitWidth * height / width;

        if (sizeConfig.maxHeight != 0 && limitHeight > sizeConfig.maxHeight) {
            limitHeight = sizeConfig.maxHeight;

            limitWidth = limitHeight * width / height;
        }

        imageParam.width = limitWidth;
        imageParam.height = limitHeight;

        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(imageParam);
    }

}
