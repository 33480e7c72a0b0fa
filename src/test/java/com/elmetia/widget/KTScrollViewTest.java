/*
 * Checks that when an EditText far down inside a KTScrollView takes focus, it becomes the window's
 * focused view while the scroll offset stays at 0.
 */
package com.elmetia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KTScrollViewTest {

	@Test
	public void aFieldThatGainsFocusIsTheWindowsFocusAndTheScrollStays() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		KTScrollView scroll = new KTScrollView(activity, null);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		// The 5000-pixel filler (-1 is match parent for the width) puts the field far below the
		// visible area, so any scroll toward it would change getScrollY.
		column.addView(new View(activity), new LinearLayout.LayoutParams(-1, 5000));
		EditText field = new EditText(activity);
		column.addView(field);
		scroll.addView(column);
		activity.setContentView(scroll);
		// Idling the main looper runs layout and queued work before focus is asked for, and again
		// after it.
		shadowOf(Looper.getMainLooper()).idle();

		field.requestFocus();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(field, activity.getWindow().getDecorView().findFocus());
		assertEquals(0, scroll.getScrollY());
	}
}
