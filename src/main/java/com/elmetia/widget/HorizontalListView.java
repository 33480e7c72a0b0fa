/*
 * Lays adapter rows side by side in one line and scrolls them with scrollTo, so children keep
 * content coordinates and the scroll offset moves the view. The observer marks the data changed.
 * The next measure pass then discards all rows and asks the adapter for fresh ones, with no
 * recycled view. Layout places them left to right and records contentWidth, which limits
 * scrolling. Touch handling tells drags from taps by the system touch slop: a drag past it is
 * taken from the rows and scrolls, and a release without one becomes an item click.
 */
package com.elmetia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out left to right that the user scrolls sideways; a tap on a row goes to the
 * OnItemClickListener. Rows are made from the adapter whenever its data changes (the lists it
 * shows are short: categories, signatures), and it is as tall as its tallest row.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
    public ListAdapter adapter;
    public boolean dataChanged;
    public int contentWidth;
    public int touchSlop;
    public float downX;
    public float lastX;
    public boolean dragging;

    /**
     * Invalidation is handled like a change: both only mark the rows for rebuilding at the next
     * layout pass.
     */
    public DataSetObserver observer = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated()
        {
            onChanged();
        }
    };

    public HorizontalListView(Context context)
    {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        if (this.adapter != null)
        {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null)
        {
            adapter.registerDataSetObserver(observer);
        }
        dataChanged = true;
        // A new adapter starts at the left end with its rows rebuilt.
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    public int getCount()
    {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public View getSelectedView()
    {
        // The list has no selected row.
        return null;
    }

    /**
     * Scrolls the row to the left edge.
     */
    @Override
    public void setSelection(int position)
    {
        if (position >= 0 && position < getChildCount())
        {
            // Clamped to the largest scroll: with content 900 wide and the view 400, a row at left
            // 700 gives a scroll of 500. Works only after layout, since it uses the child's
            // position.
            scrollTo(Math.min(getChildAt(position).getLeft(), Math.max(0, contentWidth - getWidth())), 0);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (dataChanged)
        {
            dataChanged = false;
            removeAllViewsInLayout();
            int count = adapter == null ? 0 : adapter.getCount();
            for (int i = 0; i < count; i++)
            {
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
            }
        }
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // Each row is measured at its own width, with no width limit, under the list's height
            // spec.
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The width is whatever the parent offers; the height is the tallest row plus padding,
        // within the height spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // The right end of the last row plus right padding; scrolling stops at this minus the view
        // width.
        contentWidth = x + getPaddingRight();
    }

    /**
     * A sideways drag is taken from the rows, so it scrolls the list.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = event.getX();
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Once the finger has moved past the slop, returning true takes the rest of the
            // gesture from the row under it, and the moves go to onTouchEvent.
            if (Math.abs(event.getX() - downX) > touchSlop)
            {
                dragging = true;
                lastX = event.getX();
            }
            break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = x;
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            dragging |= Math.abs(x - downX) > touchSlop;
            if (dragging)
            {
                int maxScroll = Math.max(0, contentWidth - getWidth());
                // The scroll follows the finger, so moving left scrolls right, and it stays
                // between 0 and the content's end.
                scrollTo((int) Math.max(0, Math.min(maxScroll, getScrollX() + lastX - x)), 0);
                lastX = x;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!dragging)
            {
                // Adding the scroll offset turns the touch into content coordinates, which the
                // rows are laid out in. A row that consumes the touch itself keeps the tap, so no
                // item click comes here for it.
                clickAt((int) x + getScrollX());
            }
            dragging = false;
            break;
        }
        // Always true, so the rest of the gesture arrives even when the down landed between rows.
        return true;
    }

    /**
     * Reports a tap on the row under x, in content coordinates.
     */
    public void clickAt(int x)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // A point between rows or past the last one reports nothing.
            if (x >= child.getLeft() && x < child.getRight())
            {
                performItemClick(child, i, adapter.getItemId(i));
                return;
            }
        }
    }
}
