/*
 * Turns the first occurrence of a chosen link string inside a text into a clickable span.
 * setLinkText stores the string and setFullText searches for it, so the link must be set before
 * the text. A tap on the span calls the listener with the link that was found.
 */
package com.elmetia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView whose text holds one link: setLinkText names it, then setFullText shows the text with
 * the first occurrence of the link made clickable; a tap on it goes to the listener.
 */
public class KTLinkableTextView extends TextView
{
    public static interface OnTextLinkClickListener
    {
        public void onTextLinkClick(View view, String link);
    }

    public String linkText;
    public OnTextLinkClickListener linkClickListener;

    public KTLinkableTextView(Context context)
    {
        super(context);
    }

    public KTLinkableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setLinkText(String linkText)
    {
        this.linkText = linkText;
    }

    public void setOnTextLinkClickListener(OnTextLinkClickListener listener)
    {
        linkClickListener = listener;
    }

    /**
     * Shows the text; a text without the link shows as plain text.
     */
    public void setFullText(String text)
    {
        SpannableString spannable = new SpannableString(text);
        // The link is copied into a final local so a click reports the string that was matched,
        // even if setLinkText is called again later.
        final String link = linkText;
        // A null or empty link never matches. Otherwise indexOf finds the first occurrence only:
        // for "Read terms here" and "terms", start is 5 and the span covers 5 to 10.
        int start = link == null || link.length() == 0 ? -1 : text.indexOf(link);
        if (start >= 0)
        {
            spannable.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    // The listener is read at click time, so one set after setFullText still
                    // receives taps.
                    if (linkClickListener != null)
                    {
                        linkClickListener.onTextLinkClick(widget, link);
                    }
                }
            }, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // ClickableSpan gets taps only through LinkMovementMethod. When no link is found, the
            // view's earlier movement method is left as it was.
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        setText(spannable);
    }
}
