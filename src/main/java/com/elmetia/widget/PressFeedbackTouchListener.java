/*
 * Dims a view to half opacity from touch down until up, cancel or outside. It returns false, so
 * the view's own touch and click handling still runs.
 */
package com.elmetia.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that dims any view to half opacity while it is pressed. It returns false, so the
 * view's own click handling still runs.
 */
public class PressFeedbackTouchListener implements View.OnTouchListener
{
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            v.setAlpha(0.5f);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            v.setAlpha(1f);
            break;
        }
        // Returning false does not consume the event. Since it returns false for the down too,
        // this listener may not see the rest of the gesture unless the view or a child takes that
        // down.
        return false;
    }
}
