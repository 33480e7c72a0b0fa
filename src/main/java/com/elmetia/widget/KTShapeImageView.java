/*
 * Abstract image view that paints its image through a BitmapShader so that subclasses can fill any
 * shape with it. Every image setter stores sourceBitmap and calls updateShader. That method builds
 * the shader, sets viewRect to the padded bounds and shapeRect to that area inset by the border
 * unless borderOverlay is set, and then updateMatrix scales and centers the image like
 * CENTER_CROP. onDraw only hands these rects and paints to drawShape, while ready and
 * pendingUpdate defer shader work requested before initialize, such as from the base constructor.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

abstract public class KTShapeImageView extends ImageView
{
    /**
     * This is the only scale type accepted; setScaleType rejects any other.
     */
    public static final ScaleType     SCALE_TYPE         = ScaleType.CENTER_CROP;
    public static final Bitmap.Config BITMAP_CONFIG      = Bitmap.Config.ARGB_8888;

    public BitmapShader           shader;
    public ColorFilter            colorFilter;
    public int                    bitmapWidth;
    public int                    bitmapHeight;
    public Bitmap                 sourceBitmap;

    public boolean                ready;
    public boolean                pendingUpdate;
    public boolean                clickable;
    public boolean                touchFeedbackEnabled;

    public final RectF            shapeRect  = new RectF();
    public final RectF            viewRect   = new RectF();
    public final Matrix           shaderMatrix  = new Matrix();
    public final Paint            bitmapPaint   = new Paint();
    public final Paint            borderPaint   = new Paint();

    public int                    borderColor  = 0xFFFFFFFF;
    /**
     * The one-argument constructor keeps this 1-pixel default, while the three-argument one sets 1
     * dp.
     */
    public int                    borderWidth  = 1;
    public boolean                borderOverlay;

    public KTShapeImageView(Context context)
    {
        super(context);
        initialize();
    }

    public KTShapeImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public KTShapeImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        {
            borderWidth = SysUtils.dip2px(context, 1);
            borderColor = 0xFFFFFFFF;
            borderOverlay = false;
        }
        initialize();
    }

    public void initialize()
    {
        // Setters called during the base ImageView constructor run before this class's field
        // initializers. For that reason updateShader must skip its work until ready is true and
        // only set pendingUpdate.
        ready = true;

        // Calls the base method directly because this class's override only validates and stores
        // nothing.
        super.setScaleType(SCALE_TYPE);

        borderPaint.setStyle(Paint.Style.FILL);
        if (pendingUpdate)
        {
            updateShader();
            pendingUpdate = false;
        }
    }

    @Override
    public ScaleType getScaleType()
    {
        return SCALE_TYPE;
    }

    @Override
    public void setScaleType(ScaleType scaleType)
    {
        if (scaleType != SCALE_TYPE)
        {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.",
                    scaleType));
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds)
    {
        if (adjustViewBounds)
        {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Without a drawable nothing is drawn, and the base ImageView drawing is skipped in every
        // case.
        if (getDrawable() == null)
        {
            return;
        }
        drawShape(canvas, viewRect, shapeRect, borderPaint, bitmapPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The padding-based rects depend on the view size, so they are recomputed whenever it
        // changes.
        updateShader();
    }

    public int getBorderColor()
    {
        return borderColor;
    }

    public void setBorderColor(int borderColor)
    {
        // Equal values return early to avoid a needless redraw.
        if (borderColor == this.borderColor)
        {
            return;
        }

        this.borderColor = borderColor;
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    public void setBorderColorResource(int borderColorRes)
    {
        setBorderColor(getContext().getResources().getColor(borderColorRes));
    }

    public int getBorderWidth()
    {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth)
    {
        if (borderWidth == this.borderWidth)
        {
            return;
        }

        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(this.borderWidth);
        // Border width changes the shapeRect inset, so the shader and matrix are rebuilt rather
        // than just redrawn.
        updateShader();
    }

    /**
     * 是否让边框覆盖图片，默认不覆盖
     * 
     * @param borderOverlay
     */
    public void setBorderOverlay(boolean borderOverlay)
    {
        if (borderOverlay == this.borderOverlay)
        {
            return;
        }

        this.borderOverlay = borderOverlay;
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        sourceBitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        sourceBitmap = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId)
    {
        super.setImageResource(resId);
        sourceBitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri)
    {
        super.setImageURI(uri);
        sourceBitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        // Compared by reference; the filter goes on bitmapPaint, so it tints only the image and
        // not the border.
        if (cf == colorFilter)
        {
            return;
        }

        colorFilter = cf;
        bitmapPaint.setColorFilter(colorFilter);
        invalidate();
    }

    public Bitmap toBitmap(Drawable drawable)
    {
        Bitmap bitmap = null;
        if (drawable != null)
        {
            if (drawable instanceof BitmapDrawable)
            {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            else
            {
                try
                {
                    Bitmap drawnBitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
                    Canvas canvas = new Canvas(drawnBitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    bitmap = drawnBitmap;
                }
                catch (java.lang.OutOfMemoryError e)
                {
                    // On out-of-memory the error is logged and null is returned, which makes
                    // updateShader keep its previous shader.
                    KTLog.e("OutOfMemoryError", "getBitmapFromDrawable");
                }
            }
        }
        return bitmap;
    }

    public void updateShader()
    {
        if (!ready)
        {
            pendingUpdate = true;
            return;
        }

        // A null source leaves the old shader and rects unchanged.
        if (sourceBitmap == null)
        {
            return;
        }

        shader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        {
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setShader(shader);

            borderPaint.setAntiAlias(true);
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
        }

        bitmapHeight = sourceBitmap.getHeight();
        bitmapWidth = sourceBitmap.getWidth();

        viewRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
                - getPaddingBottom());

        shapeRect.set(viewRect);
        if (!borderOverlay)
        {
            shapeRect.inset(borderWidth, borderWidth);
        }
        updateMatrix();
        invalidate();
    }

    public void updateMatrix()
    {
        float scale;
        float dx = 0;
        float dy = 0;

        shaderMatrix.set(null);

        // Cross-multiplied aspect test: if the image is relatively wider than shapeRect, height
        // decides the scale and the excess width is centered; otherwise width decides. Example: a
        // 200×100 bitmap in a 100×100 shapeRect scales by 1 with dx −50, showing about the middle
        // 100 columns.
        if (bitmapWidth * shapeRect.height() > shapeRect.width() * bitmapHeight)
        {
            scale = shapeRect.height() / (float) bitmapHeight;
            dx = (shapeRect.width() - bitmapWidth * scale) * 0.5f;
        }
        else
        {
            scale = shapeRect.width() / (float) bitmapWidth;
            dy = (shapeRect.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // Offsets are rounded to whole pixels and then moved to shapeRect's origin, because the
        // shader works in canvas coordinates.
        shaderMatrix.postTranslate((int) (dx + 0.5f) + shapeRect.left, (int) (dy + 0.5f)
                + shapeRect.top);

        shader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (clickable || touchFeedbackEnabled)
        {
            switch (ev.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                // Half alpha dims the image while it is pressed; UP, CANCEL and OUTSIDE restore
                // full alpha.
                bitmapPaint.setAlpha(128);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                bitmapPaint.setAlpha(255);
                invalidate();
            }
        }
        super.onTouchEvent(ev);
        // Returning true when clickable or feedback is on keeps the rest of the gesture coming,
        // and the base handler still runs so click listeners fire.
        return clickable || touchFeedbackEnabled;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l)
    {
        super.setOnClickListener(l);
        // Setting a null listener turns off the pressed feedback unless touchFeedbackEnabled is
        // set.
        clickable = l != null;
    }

    public void setTouchFeedbackEnabled(boolean touchFeedbackEnabled)
    {
        this.touchFeedbackEnabled = touchFeedbackEnabled;
    }

    /**
     * Subclasses draw the image by filling geometry with bitmapPaint, which carries the shader,
     * the color filter and the pressed alpha. viewRect is the full padded area and shapeRect is
     * the image area.
     */
    abstract public void drawShape(Canvas canvas, RectF viewRect, RectF shapeRect,
            Paint borderPaint, Paint bitmapPaint);
}
