package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid that takes the full height of its content and lets the caller handle touches that miss
 * every item.
 */
public class KTNoScrollGridView extends GridView
{
    public OnTouchInvalidPositionListener touchInvalidListener;
    public KTNoScrollGridView(Context context)
    {
        super(context);
    }

    public KTNoScrollGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Size is limited to 30 bits in a MeasureSpec, because the top two bits hold the mode.
        // MAX_VALUE >> 2 is therefore the largest AT_MOST bound, which makes GridView measure
        // every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener)
    {
        touchInvalidListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean ret;
        // With no listener the grid behaves like a plain GridView.
        if(touchInvalidListener == null)
        {
            ret = super.onTouchEvent(ev);
        }
        else
        {
            if (!isEnabled())
            {
                // A disabled view that is clickable still consumes the touch
                // events, it just doesn't respond to them.
                ret = isClickable() || isLongClickable();
            }
            else
            {
                // The position is checked on every event, not only on down, so one gesture can
                // switch between the two paths.
                final int position = pointToPosition((int)ev.getX(), (int)ev.getY());
                if(position != AdapterView.INVALID_POSITION)
                {
                    ret = super.onTouchEvent(ev);
                }
                else
                {
                    // GridView still sees the event so its gesture state stays consistent. Its
                    // result is dropped in favour of the listener's.
                    super.onTouchEvent(ev);
                    ret = touchInvalidListener.onTouchInvalidPosition(ev.getActionMasked());
                }
            }
        }
        return ret;
    }
    /**
     * Listens for touch events on the grid's invalid position.
     */
    public interface OnTouchInvalidPositionListener
    {
        /**
         * Called when a touch event is on the grid's invalid position.
         * 
         * The returned value is used as the result of onTouchEvent.
         * 
         * @param motionEvent One of the values that {@link MotionEvent#getActionMasked()} can return.
         */
        boolean onTouchInvalidPosition(int motionEvent);
    }
}
