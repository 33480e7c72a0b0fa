/*
 * Measures a row of num dots of the normal drawable's intrinsic size, spacing pixels apart, plus
 * padding. It draws the row centred in whatever size it gets.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots, centred: the selected page's dot is drawn with the selected drawable, the
 * others with the normal one, spacing pixels apart.
 */
public class PageIndicator extends View
{
    public Drawable dot;
    public Drawable selectedDot;
    public int num;
    public int selection;
    public int spacing;

    public PageIndicator(Context context)
    {
        super(context);
    }

    public PageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The row's size depends on this drawable, so a new layout is requested.
     */
    public void setDrawable(int resId)
    {
        dot = getResources().getDrawable(resId);
        requestLayout();
    }

    public void setSelectedDrawable(int resId)
    {
        selectedDot = getResources().getDrawable(resId);
        // Only a redraw is needed, because the selected dot is drawn at the normal dot's size.
        invalidate();
    }

    public void setNum(int num)
    {
        // A negative count becomes 0, which measures to padding only and draws nothing.
        this.num = Math.max(0, num);
        requestLayout();
    }

    public void setSpacing(int spacing)
    {
        this.spacing = spacing;
        requestLayout();
    }

    public void setSelection(int selection)
    {
        // An index outside 0 to num-1 leaves every dot drawn as normal.
        this.selection = selection;
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int dotWidth = dot == null ? 0 : dot.getIntrinsicWidth();
        int dotHeight = dot == null ? 0 : dot.getIntrinsicHeight();
        // For example, 3 dots 10 wide with spacing 5 give 3*10 + 2*5 = 40, plus left and right
        // padding. A single dot adds no spacing.
        int width = num * dotWidth + Math.max(0, num - 1) * spacing + getPaddingLeft() + getPaddingRight();
        int height = dotHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (dot == null)
        {
            return;
        }
        int dotWidth = dot.getIntrinsicWidth();
        int dotHeight = dot.getIntrinsicHeight();
        int rowWidth = num * dotWidth + Math.max(0, num - 1) * spacing;
        // Centres the row in the actual size. In a view 100 wide, a row 40 wide starts at 30.
        int left = (getWidth() - rowWidth) / 2;
        int top = (getHeight() - dotHeight) / 2;
        for (int i = 0; i < num; i++)
        {
            // Without a selected drawable, the selected position falls back to the normal dot.
            Drawable d = i == selection && selectedDot != null ? selectedDot : dot;
            d.setBounds(left, top, left + dotWidth, top + dotHeight);
            d.draw(canvas);
            left += dotWidth + spacing;
        }
    }
}
