/*
 * Fires click listeners when a touch-down lands inside hot-spot rectangles registered over the
 * image. Rectangles and listeners sit in two parallel lists that addAction keeps the same length.
 * Each rectangle is in image coordinates and is mapped to view coordinates through scaleOffset on
 * every touch, so initTransform must run before the first touch arrives. The event is then passed
 * on to the base ImageView.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.DisplayUtil;

import java.util.ArrayList;

public class KTActionImageView extends ImageView
{

    public ArrayList<Rect>                 actionRects     = new ArrayList<Rect>();
    public ArrayList<android.view.View.OnClickListener> actionListeners = new ArrayList<android.view.View.OnClickListener>();
    public float[]                         scaleOffset;
    public Paint paint = new Paint();

    public KTActionImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        paint.setColor(0x7f00ff00);
    }

    public void addAction(Rect frame, View.OnClickListener listener)
    {
        // A null frame adds neither entry, which keeps the two lists index-aligned.
        if(frame != null)
        {
            actionRects.add(frame);
            actionListeners.add(listener);
        }
    }

    public void initTransform()
    {
        scaleOffset = DisplayUtil.computeTransform(getContext(), this, null, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            int index = 0;
            for (Rect rect : actionRects)
            {
                Rect r = mapRect(rect);
                // Every rectangle containing the point fires, so overlapping hot-spots each get
                // their listener called.
                if (r.contains((int)event.getX(), (int)event.getY()))
                {
                    actionListeners.get(index).onClick(KTActionImageView.this);
                }
                index += 1;
            }
        }
        return super.onTouchEvent(event);
    }

    // scaleOffset holds {scale, offsetX, offsetY}
    public Rect mapRect(Rect rect)
    {
        Rect frame = new Rect();
        // Example with scale 2 and offsets (10, 5): rect (3, 4, 8, 9) maps to left 16, top 13,
        // right 16 + 5·2 = 26 and bottom 13 + 5·2 = 23.
        frame.left = (int) (rect.left * scaleOffset[0] + scaleOffset[1]);
        frame.top = (int) (rect.top * scaleOffset[0] + scaleOffset[2]);
        frame.right = (int) (frame.left + rect.width() * scaleOffset[0]);
        frame.bottom = (int) (frame.top + rect.height() * scaleOffset[0]);
        return frame;
    }
}
