/*
 * Composites a mask bitmap and a source bitmap into one image. A normal setImageBitmap or
 * setImageResource stores the mask, while setImageBitmapWithRadius or applyMask stores the source.
 * Whichever of the two arrives second produces the result, and if the computed size is zero the
 * work is retried from onDraw.
 */
package com.elmetia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KTMaskableImageView extends ImageView {

    public Bitmap maskBitmap;
    public int radius;
    public Bitmap sourceBitmap;
    public boolean pendingMask;

    public KTMaskableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmapWithRadius(Bitmap bm, int radius) {
        // A radius of zero or below keeps the previous radius.
        if (radius > 0) {
            this.radius = radius;
        }
        applyMask(bm);
    }

    public void applyMask(Bitmap bm) {
        this.sourceBitmap = bm;
        if (sourceBitmap == null || maskBitmap == null) {
            return;
        }
        int w = sourceBitmap.getWidth();
        w = Math.max(w, maskBitmap.getWidth());
        int h = sourceBitmap.getHeight();
        // Height keeps the source's aspect ratio at the widened width: a 100×50 source with a
        // 200-wide mask gives 200×100.
        h = h * w / sourceBitmap.getWidth();
        Rect src = new Rect(0, 0, w, h);

        if (src.width() == 0 || src.height() == 0) {
            // retry on the next draw
            pendingMask = true;
            return;
        }
        // The mask is inset by radius on every side; radius 10 on 200×100 gives (10, 10, 190, 90).
        Rect mask = new Rect(radius, radius, w - radius, h - radius);

        Bitmap bitmap = Bitmap.createBitmap(src.width(), src.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With DST_IN, drawing the source keeps the already drawn mask pixels only where the
        // source is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(maskBitmap, null, mask, new Paint(
                Paint.ANTI_ALIAS_FLAG));
        canvas.drawBitmap(bm, null, src, paint);
        paint.setXfermode(null);

        super.setImageBitmap(bitmap);
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            sourceBitmap = null;
            maskBitmap = null;
            super.setImageBitmap(null);
            return;
        }

        maskBitmap = bm;
        super.setImageBitmap(bm);
        // Re-composites any stored source against the new mask.
        applyMask(sourceBitmap);
    }

    @Override
    public void setImageResource(int resId) {
        Context context = getContext();
        Resources resource = context.getResources();
        Drawable drawable = resource.getDrawable(resId);
        // Only bitmap drawables reach setImageBitmap and become the mask; other drawables are
        // shown directly by the base class.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
            setImageBitmap(bm);
            return;
        }
        super.setImageResource(resId);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (pendingMask) {
            pendingMask = false;
            applyMask(sourceBitmap);
        }
        super.onDraw(canvas);
    }
}
