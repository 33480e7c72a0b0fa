/*
 * Keeps an image from showing the pressed state when that press is only handed down from its
 * pressed parent row.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that does not take its parent's pressed state: a tap on the row it sits in leaves the
 * image as it is.
 */
public class NoClickStateImageView extends ImageView
{
    public NoClickStateImageView(Context context)
    {
        super(context);
    }

    public NoClickStateImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed)
    {
        // A press handed down by a pressed parent is ignored; releasing always goes through.
        if (pressed && getParent() instanceof View && ((View) getParent()).isPressed())
        {
            return;
        }
        // Any other call, including a press while the parent is not pressed, reaches ImageView as
        // usual.
        super.setPressed(pressed);
    }
}
