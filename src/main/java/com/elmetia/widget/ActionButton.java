/*
 * Wraps an existing view to act as an action button. The icon goes to the left compound drawable
 * of a TextView, or to the background of any other view. Text shows only on a TextView, and the
 * on/off state is the view's selected flag.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * A like, favourite, reply or draft button of a list row or a detail page: the wrapped TextView
 * shows the icon on its left and the count or label as its text, and its selected state is the
 * button's state (liked, favourited), which the icons' selectors draw.
 */
public class ActionButton
{
    public View view;

    public ActionButton(Context context, View view)
    {
        this.view = view;
    }

    public View getView()
    {
        return view;
    }

    /**
     * A view that is no TextView takes the icon as its background.
     */
    public void setIcon(int iconResId)
    {
        if (view instanceof TextView)
        {
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }
        else
        {
            view.setBackgroundResource(iconResId);
        }
    }

    public void setCount(int count)
    {
        // The count is shown as plain text, so a view that is not a TextView shows nothing for it.
        setText(String.valueOf(count));
    }

    public void setText(String text)
    {
        if (view instanceof TextView)
        {
            ((TextView) view).setText(text);
        }
    }

    public void setState(Context context, boolean on)
    {
        // Sets the state without the pulse.
        setState(context, on, false);
    }

    /**
     * Turns the button on or off; with animate, turning it on gives the button a short pulse.
     */
    public void setState(Context context, boolean on, boolean animate)
    {
        // The selected flag is set first, so the pulse already shows the new icon.
        view.setSelected(on);
        if (animate && on)
        {
            // Grows to 1.3 times its size about its own centre in 150 ms, then, repeated once in
            // reverse, shrinks back, 300 ms in all; turning the button off never animates.
            ScaleAnimation pulse = new ScaleAnimation(1f, 1.3f, 1f, 1.3f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(150);
            pulse.setRepeatCount(1);
            pulse.setRepeatMode(Animation.REVERSE);
            view.startAnimation(pulse);
        }
    }
}
