/*
 * Measures a ListView against an AT_MOST height so that it reports the total height of all its
 * rows. The width spec is passed through unchanged.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list inside a scroll view: it takes the full height of all its rows, so the scroll view
 * scrolls them.
 */
public class KTListViewInScrollView extends ListView
{
    public KTListViewInScrollView(Context context)
    {
        super(context);
    }

    public KTListViewInScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The largest AT_MOST size a MeasureSpec holds makes ListView measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Only the height spec is replaced. The parent's height limit is dropped, so the list's
        // height grows with its row count.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
