/*
 * Checks that KTLinkableTextView finds its link text inside the full text and wraps it in one
 * ClickableSpan. A click on that span must report the link string to the listener. A full text
 * without the link must carry no span.
 */
package com.elmetia.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KTLinkableTextViewTest {

	@Test
	public void findsTheLinkInTheTextAndReportsItsClick() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		KTLinkableTextView view = new KTLinkableTextView(activity);
		final String[] clicked = new String[1];
		// The link and listener are set before setFullText, so the span is built when the full
		// text arrives.
		view.setLinkText("Terms of Service");
		view.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {
			@Override
			public void onTextLinkClick(View v, String link) {
				clicked[0] = link;
			}
		});
		view.setFullText("By signing up you agree to the Terms of Service.");

		Spanned text = (Spanned) view.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		// "By signing up you agree to the " is 31 chars, so the link starts at 31 and its 16 chars
		// end at 47.
		assertEquals(31, text.getSpanStart(links[0]));
		assertEquals(47, text.getSpanEnd(links[0]));
		// Calls the span's onClick directly instead of sending a touch.
		links[0].onClick(view);
		assertEquals("Terms of Service", clicked[0]);

		// A text without the link is plain.
		view.setFullText("No link here.");
		text = (Spanned) view.getText();
		// Setting a new full text leaves no span from the previous text behind.
		assertEquals(0, text.getSpans(0, text.length(), ClickableSpan.class).length);
	}
}
