/*
 * Draws the view as a circle: the border circle first, then the bitmap circle over it.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Round avatar view: the bitmap fills the circle inscribed in shapeRect, and a border of
 * borderWidth is drawn around it in borderColor; a border width of 0 draws no border.
 */
public class KTCircleImageView extends KTShapeImageView
{
    public KTCircleImageView(Context context)
    {
        super(context);
    }

    public KTCircleImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public KTCircleImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void drawShape(Canvas canvas, RectF viewRect, RectF shapeRect, Paint borderPaint,
            Paint bitmapPaint)
    {
        if (borderWidth > 0)
        {
            // The radius is half the shorter side, so in a 100 by 80 view the border circle has
            // radius 40 and stays round.
            canvas.drawCircle(viewRect.centerX(), viewRect.centerY(),
                    Math.min(viewRect.width(), viewRect.height()) / 2f, borderPaint);
        }
        // Drawn after the border, so it lies on top; its radius comes from shapeRect in the same
        // way.
        canvas.drawCircle(shapeRect.centerX(), shapeRect.centerY(),
                Math.min(shapeRect.width(), shapeRect.height()) / 2f, bitmapPaint);
    }
}
