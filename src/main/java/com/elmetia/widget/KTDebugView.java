/*
 * Draws each rectangle in rects filled with the color at the same index in colors, using one
 * shared Paint, so colors needs at least as many entries as rects.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class KTDebugView extends View
{

    public KTDebugView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public KTDebugView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ArrayList<Rect>        rects  = new ArrayList<Rect>();
    public ArrayList<Integer> colors = new ArrayList<Integer>();
    Paint paint = new Paint();

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int index = 0;
        for (Rect rect : rects)
        {
            // Colors are ARGB ints, and the Paint's default fill style paints the whole rectangle.
            int color = colors.get(index);
            paint.setColor(color);
            canvas.drawRect(rect, paint);
            index += 1;
        }
    }
}
