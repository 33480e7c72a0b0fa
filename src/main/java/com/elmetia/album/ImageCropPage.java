/*
 * Lets the user move and zoom one image under a mask and cuts out the part under it. The image
 * comes from the "image" bitmap, else the "image_data" bytes, else the file at the crop options'
 * path; the last two are decoded on the bitmap pool and shown on the main looper. showBitmap sizes
 * the mask, records maskRect, which getMaskRect needs, and sets imageReady, which cropAndReturn
 * checks. adjustImageMatrix keeps the image covering the mask, and cropAndReturn maps the mask
 * back to bitmap pixels, posts the result as the notification kt_image_cropped and leaves the
 * page.
 */
package com.elmetia.album;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.YoMoveImage;

import java.util.HashMap;

@TargetApi(8)
public class ImageCropPage extends BasePage {
    
    /**
     * Encoded image, used only when no bitmap was passed; decoded with BitmapFactory.
     */
    public byte[] imageData;
    
    public Bitmap image;
    
    public CropOptions cropOptions;
    
    /**
     * Rect returned by shapeMaskBitmap; getMaskRect uses only its width and height.
     */
    public Rect maskRect;
    
    /**
     * Set at the end of showBitmap; crop taps before that are ignored.
     */
    public boolean imageReady;
    
    /**
     * data may be null, leaving all sources unset; onViewCreated then reads cropOptions.path, so
     * one of the three keys must be supplied.
     */
    public ImageCropPage(Context context, Intent extras,
            HashMap<String, Object> data) {
        super(context, extras, data);
        if (data != null) {
            imageData = (byte[]) data.get("image_data");
            image = (Bitmap) data.get("image");
            cropOptions = (CropOptions) data.get("options");
        }
    }
    
    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.kt_image_crop;
        options.name = "change_avatar";
    }
    
    @Override
    public void onViewCreated(final Context context, View layout) {
        super.onViewCreated(context, layout);
        // Near-opaque black behind the image.
        layout.setBackgroundColor(Color.argb(0xf5, 0, 0, 0));
        
        YoMoveImage image2crop = ((YoMoveImage)layout.findViewById(R.id.kt_image));
        
        image2crop.setImageBitmap(null);
        image2crop.minScale = 0.2f;
        image2crop.maxScale = 16;
        if (image != null) {
            showBitmap(image);
        } else if (imageData != null) {
            BitmapUtil.getThreadPool().execute(new Runnable() {
                
                @Override
                public void run() {
                    Bitmap wat = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    // Bound to the main looper so showBitmap touches views on the UI thread.
                    final Handler handler = new Handler(Looper.getMainLooper(), 
                            new Handler.Callback() {
                                
                                @Override
                                public boolean handleMessage(Message msg) {
                                    Bitmap image = (Bitmap) msg.obj;
                                    showBitmap(image);
                                    
                                    return false;
                                }
                            });
                    handler.obtainMessage(0, wat).sendToTarget();
                }
            });
        } else if (cropOptions.path != null) {
            BitmapUtil.getThreadPool().execute(new Runnable() {
                
                @Override
                public void run() {
                    // Decoded within 1440 pixels on each side; a null result closes the page, and
                    // nothing happens if the page was destroyed meanwhile.
                    Bitmap bitmap = BitmapUtil.optimizeBitmap(cropOptions.path, 1440, 1440);
                    final Handler handler = new Handler(Looper.getMainLooper(), 
                            new Handler.Callback() {
                                
                                @Override
                                public boolean handleMessage(Message msg) {
                                    Bitmap bitmap = (Bitmap) msg.obj;
                                    if (!ImageCropPage.this.isDestroyed()) {
                                        if (bitmap == null) {
                                            ImageCropPage.this.onEnter(ImageCropPage.this.getAppContext());
                                        } else {
                                            showBitmap(bitmap);
                                        }
                                    }                                    
                                    return false;
                                }
                            });
                    handler.obtainMessage(0, bitmap).sendToTarget();
                }
            });
        }
        
        showContent();
    }
    
    /**
     * Fits the image to listRect, then sizes the mask: its height is the shorter side of listRect
     * minus 50dp at each end, and the strip above takes half the remaining height. Example:
     * 1080x1920 with 50dp as 150 pixels gives 1080 - 300 = 780 for the mask and (1920 - 780) >> 1
     * = 570 for the strip, centring the mask vertically. shapeMaskBitmap's result supplies the
     * mask bitmap at index 0 and its Rect at index 1.
     */
    public void showBitmap(Bitmap watImage) {
        YoMoveImage image2crop = ((YoMoveImage)this.getRootView().findViewById(R.id.kt_image));
        image2crop.setImageBitmap(watImage);
        image2crop.fitToSize(true, LayoutMetrics.listRect.width(), LayoutMetrics.listRect.height());
        
        ImageView maskImage = (ImageView) getRootView().findViewById(R.id.kt_image_mask);
        
        int screenWidth = LayoutMetrics.listRect.width();
        int screenHeight = LayoutMetrics.listRect.height();
        int screenMin = Math.min(screenWidth, screenHeight);
        int maskHeight = screenMin - SysUtils.dip2px(this.getAppContext(), 50) * 2;
        
        View maskTop = getRootView().findViewById(R.id.kt_image_mask_top);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) maskTop.getLayoutParams();
        params.width = screenWidth;
        params.height = (screenHeight - maskHeight) >> 1 ;
        maskTop.setLayoutParams(params);

        Object[] maskResult = BitmapUtil.shapeMaskBitmap(this.getAppContext(), cropOptions.maskShape, screenWidth, maskHeight, cropOptions.aspectRatio, 0, 0x7f000000);
        maskRect = (Rect) maskResult[1];

        params = (LinearLayout.LayoutParams) maskImage.getLayoutParams();
        params.width = screenWidth;
        params.height = maskHeight;
        maskImage.setLayoutParams(params);
        maskImage.setImageBitmap((Bitmap) maskResult[0]);
        
        adjustImageMatrix(0);
        imageReady = true;
    }
    
    /**
     * Does nothing when the mask lies wholly inside the image. Types 0 and 1 scale the image up
     * when its shorter side is below the mask width, and type 0 then calls type 2. Type 2 shifts
     * the image so no edge leaves a gap inside the mask. Each call applies the view matrix at the
     * end.
     */
    public void adjustImageMatrix(int adjustType) {
        //init
        Rect maskRect = this.getMaskRect();
        Rect imageRect = this.getImageRect();
        Rect intersect = new Rect();
        intersect.setIntersect(maskRect, imageRect);
        if (maskRect.equals(intersect)) {//adjust ok, no need to adjust
            return;
        }
        
        YoMoveImage image2crop = ((YoMoveImage)this.getRootView().findViewById(R.id.kt_image));
        Matrix matrix = image2crop.getImageMatrix();
        
        //adjust
        switch(adjustType) {
        case 0:
        case 1:
            //mask size
            int maskShorter = maskRect.width();
            //image size
            int imageWidth = imageRect.width();
            int imageHeight = imageRect.height();
            int imageShorter = Math.min(imageWidth, imageHeight);
            
            if (imageShorter < maskShorter) {
                // Equals maskShorter / imageShorter; e.g. mask 780 and image 390 give (780 - 390)
                // / 390 + 1 = 2, doubling the image.
                float scale = (float) (maskShorter - imageShorter) / imageShorter + 1;
                matrix.postScale(scale, scale);
            }
            if (adjustType == 0) {
                adjustImageMatrix(2);
            }
            break;
            
        case 2:
            // Each check moves the image by the gap on that side; e.g. image top 600 and mask top
            // 570 give deltaY -30, moving it up.
            if (imageRect.top > maskRect.top) {
                int deltaY = maskRect.top - imageRect.top;
                matrix.postTranslate(0, deltaY);
            }
            if (imageRect.left > maskRect.left) {
                int deltaX = maskRect.left - imageRect.left;
                matrix.postTranslate(deltaX, 0);
            }
            if (imageRect.right < maskRect.right) {
                int deltaX = maskRect.right - imageRect.right;
                matrix.postTranslate(deltaX, 0);
            }
            
            if (imageRect.bottom < maskRect.bottom) {
                int deltaY = maskRect.bottom - imageRect.bottom;
                matrix.postTranslate(0, deltaY);
            }
            break;
        }
        
        image2crop.applyMatrix(matrix);
    }
    
    /**
     * Back button plus one confirm button, id 1001, that runs cropAndReturn.
     */
    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.showBack = true;
        params.hideButtons = false;
        
        params.addButton(R.drawable.lanvotec_button_title_icon, new ClickListener() {
            @Override
            public void onSingleClick(View arg) {
                cropAndReturn();
            }
        }, 1001, false);
        
        return PageBuilder.createTitleBar(context, this, params);
    }     
    
    @Override
    public void onDestroy(Context context) {
        imageData = null;
        cropOptions = null;
        // Releases the BitmapCacheManager caches before the base teardown.
        BitmapCacheManager.releaseLargeCache();
        BitmapCacheManager.releaseAll();
        super.onDestroy(context);
    }

    /**
     * Centres a rect of maskRect's size in listRect, in the same coordinates as getImageRect;
     * needs showBitmap to have set maskRect. Example: 780x780 in 1080x1920 gives left 150 and top
     * 570.
     */
    public Rect getMaskRect() {
        Rect rect = new Rect();
        
        int screenWidth = LayoutMetrics.listRect.width();
        int screenHeight = LayoutMetrics.listRect.height();
        int maskWidth = maskRect.width();
        int maskHeight = maskRect.height();
        
        rect.left = (screenWidth - maskWidth) >> 1;
        rect.top = (screenHeight - maskHeight) >> 1;
        rect.right = rect.left + maskWidth;
        rect.bottom = rect.top + maskHeight;
        
        return rect;
    }
    
    /**
     * Screen rect of the bitmap from the view matrix: the translation gives the top-left corner
     * and bitmap size times scale gives the extent. Only the scale and translation entries are
     * read, and the view must hold a BitmapDrawable.
     */
    public Rect getImageRect() {
        YoMoveImage image2crop = ((YoMoveImage)this.getRootView().findViewById(R.id.kt_image));
        Drawable drawable = image2crop.getDrawable();
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        
        int actWidth = bitmap.getWidth();
        int actHeight = bitmap.getHeight();
        
        Rect rect = new Rect();
        float matrix[] = new float[9];
        image2crop.getImageMatrix().getValues(matrix);
        rect.top = Float.valueOf(matrix[Matrix.MTRANS_Y]).intValue();
        rect.left = Float.valueOf(matrix[Matrix.MTRANS_X]).intValue();
        
        rect.bottom = rect.top + Math.round(actHeight * matrix[Matrix.MSCALE_Y]);
        rect.right = rect.left + Math.round(actWidth * matrix[Matrix.MSCALE_X]);
        
        return rect;
    }
    
    /**
     * Crops only when the mask is fully covered by the image; otherwise it re-runs
     * adjustImageMatrix(0) so a later tap can succeed. The mask's offset and size inside the image
     * are divided by the scale to get bitmap pixels; e.g. image left 100, mask left 150 and scale
     * 2 give actLeft 25.
     */
    public void cropAndReturn() {
        if (imageReady) {            
            YoMoveImage image2crop = ((YoMoveImage)this.getRootView().findViewById(R.id.kt_image));
            Drawable drawable = image2crop.getDrawable();
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();        
            float matrix[] = new float[9];
            image2crop.getImageMatrix().getValues(matrix);
            
            Rect imageRect = getImageRect();
            Rect maskIntersect = new Rect();
            Rect maskRect = this.getMaskRect();
            boolean success = maskIntersect.setIntersect(imageRect, maskRect);
            if (success && maskIntersect.equals(maskRect)) {
                int actTop, actLeft, actWidth, actHeight;
                
                int marginLeft = maskIntersect.left - imageRect.left;
                int marginTop = maskIntersect.top - imageRect.top;
                actLeft = Math.round(marginLeft / matrix[Matrix.MSCALE_X]);
                actTop = Math.round(marginTop / matrix[Matrix.MSCALE_Y]);
                actWidth = Math.round(maskIntersect.width() / matrix[Matrix.MSCALE_X]);
                actHeight = Math.round(maskIntersect.height() / matrix[Matrix.MSCALE_Y]);
                
                //get rid of invalid size
                int bmpWidth = bitmap.getWidth();
                int bmpHeight = bitmap.getHeight();
                // If rounding makes the region larger than the bitmap, that side is clamped to the
                // bitmap and the other recomputed from aspectRatio; the Math.min on each origin
                // keeps the region inside the bitmap.
                if (actWidth > bmpWidth) {
                    actWidth = bmpWidth;
                    actHeight = (int) (actWidth / cropOptions.aspectRatio);
                }
                if (actHeight > bmpHeight) {
                    actHeight = bmpHeight;
                    actWidth = (int) (actHeight * cropOptions.aspectRatio);
                }            
                
                bitmap = Bitmap.createBitmap(bitmap, 
                        Math.min(actLeft, bmpWidth - actWidth), 
                        Math.min(actTop, bmpHeight - actHeight),
                        actWidth,
                        actHeight);
                // Delivered through the notification queue to the page observing kt_image_cropped,
                // then this page leaves.
                Notification notification = new Notification("kt_image_cropped");
                notification.obj = bitmap;
                NotificationCenter.enqueueNotification(notification);
                
                this.onEnter(this.getAppContext());
            } else {
                
                adjustImageMatrix(0);
            }
        }
    }
    
    /**
     * aspectRatio is width over height, since the clamping in cropAndReturn divides width by it;
     * maskShape is passed to shapeMaskBitmap; path names the file to crop when no bitmap or bytes
     * are given.
     */
    public static class CropOptions {
        /**default to square*/
        public float aspectRatio = 1;
        
        public int maskShape = 1;
        
        public String path;
    }
}
