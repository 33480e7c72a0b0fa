package com.elmetia.widget;

import android.graphics.drawable.BitmapDrawable;
import android.text.style.ImageSpan;

/**
 * Span that draws an emoji image in place of its text, sitting on the text baseline; the size is
 * the drawable's bounds, which EmojiUtil sets.
 */
public class DrawableSpan extends ImageSpan
{
    public DrawableSpan(BitmapDrawable drawable)
    {
        super(drawable, ImageSpan.ALIGN_BASELINE);
    }
}
