/*
 * Fills the shape area with the image as a rounded rectangle whose four corners can each be
 * rounded or square. With all corners on it uses drawRoundRect, and otherwise it draws a path
 * built by DisplayUtil.buildRoundedPath. setRadius and setCornerRounding only store values and do
 * not invalidate, so their changes appear on the next draw.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.SysUtils;

public class KTRoundRectImageView extends KTShapeImageView
{
    public boolean roundTopLeft     = true;
    public boolean roundTopRight    = true;
    public boolean roundBottomRight = true;
    public boolean roundBottomLeft  = true;

    public float   radius;

    public KTRoundRectImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Sets no border by default; because the value changes, updateShader runs and shapeRect is
        // not inset.
        setBorderWidth(0);
        // The default corner radius is 3 dp converted to pixels.
        radius = SysUtils.dip2px(context, 3);
    }

    public KTRoundRectImageView(Context context)
    {
        this(context, null, 0);
    }

    public KTRoundRectImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public void setRadius(float radius)
    {
        this.radius = radius;
    }

    public void setCornerRounding(boolean roundTopLeft, boolean roundTopRight,
            boolean roundBottomRight, boolean roundBottomLeft)
    {
        this.roundTopLeft = roundTopLeft;
        this.roundTopRight = roundTopRight;
        this.roundBottomRight = roundBottomRight;
        this.roundBottomLeft = roundBottomLeft;
    }

    @Override
    public void drawShape(Canvas canvas, RectF viewRect, RectF shapeRect, Paint borderPaint,
            Paint bitmapPaint)
    {
        if(roundTopLeft && roundTopRight && roundBottomRight && roundBottomLeft)
        {
            canvas.drawRoundRect(shapeRect, radius, radius, bitmapPaint);
        }
        else
        {
            // The helper takes the bottom-left flag before the bottom-right flag, unlike the order
            // used by setCornerRounding.
            Path path = DisplayUtil.buildRoundedPath(shapeRect.left, shapeRect.top, shapeRect.right, shapeRect.bottom, radius, radius, roundTopLeft, roundTopRight, roundBottomLeft, roundBottomRight);
            canvas.drawPath(path, bitmapPaint);
        }
    }
}
