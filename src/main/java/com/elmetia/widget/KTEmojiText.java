/*
 * Turns text into spans with EmojiUtil, using the drawables collected in images. Touches that land
 * on a ClickableSpan are handled here rather than by a movement method. linkAt maps a touch point
 * to the character under it through the text Layout, and onTouchEvent consumes every event on a
 * link and clicks it on release.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elmetia.sdk.R;
import com.elmetia.support.EmojiUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView whose text shows images in place of emoji characters, and in place of the other keys
 * given with putImage or setTextImageMap (EmojiUtil draws them as spans). A tap on a link of its
 * text (a ClickableSpan, as TextLink makes) goes to the link; any other touch is the view's or its
 * row's, as before.
 */
public class KTEmojiText extends TextView
{
    public HashMap<String, BitmapDrawable> images = new HashMap<String, BitmapDrawable>();

    public KTEmojiText(Context context)
    {
        super(context);
    }

    public KTEmojiText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Shows the text with its emoji and image keys drawn as images.
     */
    public void setImageText(CharSequence text)
    {
        setText(EmojiUtil.replaceEmojiWithDrawables(getContext(), text, images));
    }

    /**
     * Draws the drawable, at its bounds, wherever key stands in the text of the next setImageText.
     */
    public void putImage(String key, BitmapDrawable drawable)
    {
        // A key put again replaces its drawable; the text already shown is not redrawn.
        images.put(key, drawable);
    }

    /**
     * putImage for each bitmap of the map, drawn at the emoji size.
     */
    public void setTextImageMap(HashMap<String, Bitmap> imageMap)
    {
        // Every bitmap is drawn as a square of the emoji dimension, whatever its own size.
        int size = getResources().getDimensionPixelSize(R.dimen.kt_emoji_size);
        for (Map.Entry<String, Bitmap> entry : imageMap.entrySet())
        {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), entry.getValue());
            drawable.setBounds(0, 0, size, size);
            putImage(entry.getKey(), drawable);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        ClickableSpan link = linkAt(event.getX(), event.getY());
        if (link == null)
        {
            return super.onTouchEvent(event);
        }
        // Down and move on a link are consumed without action, so the view and its row do not
        // react; the click comes on release.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            link.onClick(this);
        }
        return true;
    }

    /**
     * The link of the text under the point, or null.
     */
    public ClickableSpan linkAt(float x, float y)
    {
        Layout layout = getLayout();
        if (layout == null || !(getText() instanceof Spanned))
        {
            return null;
        }
        // The point is moved into layout coordinates: total padding, which includes compound
        // drawables, is removed and the scroll added.
        int line = layout.getLineForVertical((int) y - getTotalPaddingTop() + getScrollY());
        float lineX = x - getTotalPaddingLeft() + getScrollX();
        // A touch in the empty part of a line, past its last character, finds no link, so a link
        // that ends a short line does not reach across the rest of the row.
        if (lineX < layout.getLineLeft(line) || lineX >= layout.getLineRight(line))
        {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, lineX);
        // getOffsetForHorizontal gives the nearest character boundary. When that boundary lies
        // right of the touch, the finger is on the character before it: a touch in the right half
        // of character 5 gives offset 6, which becomes 5.
        if (offset > layout.getLineStart(line) && layout.getPrimaryHorizontal(offset) > lineX)
        {
            offset--;
        }
        ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset + 1, ClickableSpan.class);
        // When spans overlap, the first one getSpans returns wins.
        return links.length > 0 ? links[0] : null;
    }
}
