/*
 * Lays out a HorizontalListView 300 px wide with five fixed 100 × 40 rows and feeds it raw touch
 * events. A drag must scroll the content without firing a click. A tap after the drag must hit the
 * row under the finger once the scroll offset is added.
 */
package com.elmetia.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

	@Test
	public void aTapAfterAScrollOpensTheRowUnderTheFinger() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HorizontalListView list = new HorizontalListView(activity);
		FrameLayout frame = new FrameLayout(activity);
		// Only 300 px of the 500 px strip fit, which leaves 200 px of scroll room.
		frame.addView(list, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(frame);
		list.setAdapter(new ArrayAdapter<String>(activity, 0, new String[] {"a", "b", "c", "d", "e"}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = new TextView(getContext());
				row.setText(getItem(position));
				// Every row is 100 × 40, so row n covers x from 100n to 100n + 100 in content
				// coordinates.
				row.setLayoutParams(new ViewGroup.LayoutParams(100, 40));
				return row;
			}
		});
		final int[] clicked = {-1};
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicked[0] = position;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// All five rows are expected as children, even the two that start off-screen.
		assertEquals(5, list.getChildCount());
		// The height wraps its tallest row, 40 px.
		assertEquals(40, list.getHeight());

		// Dragging 150 px to the left scrolls the 500 px row by 150; a tap at x 60 then hits "c".
		touch(list, MotionEvent.ACTION_DOWN, 250);
		// Moves from x 250 to 180 and then to 100, 150 px to the left in all, which stays inside
		// the 200 px of room.
		touch(list, MotionEvent.ACTION_MOVE, 180);
		touch(list, MotionEvent.ACTION_MOVE, 100);
		touch(list, MotionEvent.ACTION_UP, 100);
		assertEquals(150, list.getScrollX());
		// A gesture that moved is a scroll, not a click.
		assertEquals(-1, clicked[0]);
		touch(list, MotionEvent.ACTION_DOWN, 60);
		touch(list, MotionEvent.ACTION_UP, 60);
		// The tap at x 60 plus the 150 px scroll lands at content x 210, which falls in 200–300,
		// row 2, "c".
		assertEquals(2, clicked[0]);
	}

	private static void touch(View view, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// y 20 keeps every touch inside the 40 px tall list; down and event time are the same
		// instant.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 20, 0));
	}
}
