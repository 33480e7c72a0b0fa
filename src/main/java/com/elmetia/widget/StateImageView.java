/*
 * Shows the pressed state on the image itself, with no separate pressed drawable.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its pressed state by drawing its image at half opacity while pressed.
 */
public class StateImageView extends ImageView
{
    public StateImageView(Context context)
    {
        super(context);
    }

    public StateImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void drawableStateChanged()
    {
        super.drawableStateChanged();
        // 128 of 255 is about half opacity. This runs on every state change, so releasing restores
        // 255.
        setImageAlpha(isPressed() ? 128 : 255);
    }
}
