/*
 * Tracks vertical drags in both onInterceptTouchEvent and onTouchEvent through track. It moves the
 * content and the progress header together with setOffset. release decides whether a finished pull
 * starts a refresh. refresh and onRefreshComplete set or clear the open state directly.
 */
package com.elmetia.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh frame around one scrolling view (list or scroll view). When its content is
 * scrolled to the top, a downward drag pulls the content down; let go once the pull passes the
 * height of the progress header, it stays open and refreshing and the listener reloads, unless
 * the previous refresh began less than minRefreshInterval ago. onRefreshComplete closes it.
 */
public class PullRefreshView extends FrameLayout
{
    /**
     * Told when the user lets go of a pull. The pages implement it with their onBackPressed, which
     * reloads their data and ends with onRefreshComplete.
     */
    public static interface OnPullRefreshViewListener
    {
        public void onBackPressed();
    }

    public OnPullRefreshViewListener listener;
    /**
     * In uptime milliseconds. At 0 every pull can refresh.
     */
    public long minRefreshInterval;
    /**
     * 0 means no refresh has started yet.
     */
    public long lastRefreshTime;
    public boolean refreshing;

    public ProgressBar header;
    public int headerHeight;
    public int touchSlop;
    public float downY;
    public boolean dragging;
    /**
     * The current translation of the content, in pixels.
     */
    public float offset;

    public PullRefreshView(Context context)
    {
        this(context, null);
    }

    public PullRefreshView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 48 dp in pixels, which is 96 at density 2. It is both the header's size and the pull
        // needed to refresh.
        headerHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
        header = new ProgressBar(context);
        header.setVisibility(View.INVISIBLE);
        // The header is the first child and starts hidden at the top centre. The scrolling content
        // is expected to be added after it.
        addView(header, new LayoutParams(headerHeight, headerHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnPullRefreshViewListener(OnPullRefreshViewListener listener)
    {
        this.listener = listener;
    }

    public void setMinRefreshInterval(long minRefreshInterval)
    {
        this.minRefreshInterval = minRefreshInterval;
    }

    public boolean isRefreshing()
    {
        return refreshing;
    }

    /**
     * Shows the refreshing state without telling the listener, for a reload the page started
     * itself.
     */
    public void refresh()
    {
        refreshing = true;
        setOffset(headerHeight);
    }

    public void onRefreshComplete()
    {
        refreshing = false;
        setOffset(0);
    }

    /**
     * The scrolling child: the one child besides the header.
     */
    public View getContent()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            if (getChildAt(i) != header)
            {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Once track returns true, the rest of the gesture is taken from the scrolling child.
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean down = ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        // Taking the down that no child took keeps the rest of the gesture coming here.
        return track(ev) || (down && !refreshing);
    }

    /**
     * Follows a gesture; true while it is a pull.
     */
    public boolean track(MotionEvent ev)
    {
        View content = getContent();
        switch (ev.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float distance = ev.getY() - downY;
            // A pull begins only while not refreshing, beyond the touch slop, and with content
            // that cannot scroll further up, or with no content.
            if (!dragging && !refreshing && distance > touchSlop
                    && (content == null || !content.canScrollVertically(-1)))
            {
                dragging = true;
            }
            if (dragging)
            {
                // The content follows the finger at half its speed.
                setOffset(Math.max(0, (distance - touchSlop) / 2));
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragging)
            {
                dragging = false;
                // Only a real ACTION_UP can start a refresh. A cancel always snaps back.
                release(ev.getActionMasked() == MotionEvent.ACTION_UP);
                return true;
            }
            break;
        }
        return dragging;
    }

    public void release(boolean letGo)
    {
        long now = SystemClock.uptimeMillis();
        // For example, with an interval of 3000, a last start at 10000 and now at 12000, the pull
        // is not due and only snaps back.
        boolean due = lastRefreshTime == 0 || now - lastRefreshTime >= minRefreshInterval;
        if (letGo && offset >= headerHeight && due)
        {
            lastRefreshTime = now;
            refresh();
            if (listener != null)
            {
                // The listener is called after the view is already shown open.
                listener.onBackPressed();
            }
        }
        else
        {
            setOffset(0);
        }
    }

    public void setOffset(float offset)
    {
        this.offset = offset;
        View content = getContent();
        if (content != null)
        {
            content.setTranslationY(offset);
        }
        header.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
        // The header slides down with the content but stops at its own height. With an offset of
        // 50 and a header of 96 it sits at -46, and from an offset of 96 up it is fully shown at
        // 0.
        header.setTranslationY(Math.min(offset, headerHeight) - headerHeight);
    }
}
