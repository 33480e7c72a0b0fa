/*
 * Feeds a KTEmojiText a string with an emoji and an image key and checks which character ranges
 * get DrawableSpans. The underlying text must stay unchanged.
 */
package com.elmetia.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class KTEmojiTextTest {

	@Test
	public void emojiAndImageKeysAreDrawnAsImages() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		KTEmojiText view = new KTEmojiText(activity);
		HashMap<String, Bitmap> rewards = new HashMap<String, Bitmap>();
		// Only keys in this map are drawn as images; "1001" gets a 4 × 4 bitmap.
		rewards.put("1001", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		view.setTextImageMap(rewards);

		// In char offsets, "hi " is 0–2, the emoji is the surrogate pair at 3–4, a space is 5 and
		// "1001x10" runs 6–12.
		view.setImageText("hi \ud83d\ude0a 1001x10");

		Spanned text = (Spanned) view.getText();
		DrawableSpan[] images = text.getSpans(0, text.length(), DrawableSpan.class);
		assertEquals(2, images.length);
		assertEquals(3, text.getSpanStart(images[0]));
		// The emoji span covers both halves of the pair, 3 to 5, so the character is never split.
		assertEquals(5, text.getSpanEnd(images[0]));
		assertEquals(6, text.getSpanStart(images[1]));
		// The image span covers just the key "1001", 6 to 10; "x10" stays plain text.
		assertEquals(10, text.getSpanEnd(images[1]));
		assertEquals("hi \ud83d\ude0a 1001x10", text.toString());
	}
}
