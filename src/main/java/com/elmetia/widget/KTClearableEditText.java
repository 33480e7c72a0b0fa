/*
 * Shows the clear icon as the right compound drawable while the field holds text. A release over
 * the icon empties the text and notifies the listener.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button at its right end while it holds text; a tap on the button empties
 * the field and tells the OnClearListener.
 */
public class KTClearableEditText extends EditText
{
    public static interface OnClearListener
    {
        public void onClear(KTClearableEditText editText);
    }

    public OnClearListener clearListener;
    public Drawable clearIcon;

    public KTClearableEditText(Context context)
    {
        this(context, null);
    }

    public KTClearableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawables draws only drawables that have bounds, so the icon's intrinsic size
        // is set once here.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateClearButton();
            }
        });
        // Run once so that text set from XML, before the watcher existed, shows the button at
        // once.
        updateClearButton();
    }

    public void setOnClearListener(OnClearListener listener)
    {
        clearListener = listener;
    }

    public void updateClearButton()
    {
        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot changes; the left, top and bottom drawables are kept.
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? clearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The hit area is the icon's width plus the right padding at the right edge: a field 600
        // wide with 20 padding and a 48 icon reacts from x 532 on.
        boolean onButton = length() > 0
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width();
        // Down and move over the button go to the EditText as usual; only the release clears.
        // setText fires the watcher, which hides the button.
        if (onButton && event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            setText("");
            if (clearListener != null)
            {
                clearListener.onClear(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
