/*
 * Pulls a PullRefreshView down with synthetic touch sequences and counts the refreshes reported to
 * its listener. The pulls are a short one, a long one, one inside the minimum interval and one
 * after the clock has passed that interval.
 */
package com.elmetia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshViewTest {

	@Test
	public void aPullPastTheHeaderCallsTheListenerAtMostOncePerInterval() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullRefreshView view = new PullRefreshView(activity);
		// One child filling the view gives the gesture something to pull.
		view.addView(new View(activity), new FrameLayout.LayoutParams(-1, -1));
		activity.setContentView(view);
		// Runs the pending layout so the header has a size before any pull.
		shadowOf(Looper.getMainLooper()).idle();
		final int[] refreshes = {0};
		view.setOnPullRefreshViewListener(new PullRefreshView.OnPullRefreshViewListener() {
			@Override
			public void onBackPressed() {
				refreshes[0]++;
			}
		});
		// Sets a minimum interval of 5000 ms between refreshes.
		view.setMinRefreshInterval(5000);

		// A short pull springs back without a refresh.
		pull(view, 20);
		// 20 px does not pass the header, so the view springs back without calling the listener.
		assertEquals(0, refreshes[0]);

		pull(view, 400);
		assertEquals(1, refreshes[0]);
		// The view stays refreshing until onRefreshComplete is called.
		assertTrue(view.isRefreshing());
		view.onRefreshComplete();
		assertFalse(view.isRefreshing());

		// Within the interval a pull is not a refresh; after it, it is again.
		pull(view, 400);
		// The pull is 400 px, but the last refresh was less than 5000 ms earlier, so nothing is
		// reported.
		assertEquals(1, refreshes[0]);
		// Moves the looper clock forward by the whole interval so the next pull counts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		pull(view, 400);
		assertEquals(2, refreshes[0]);
	}

	/**
	 * Down at y 50, four moves a quarter of the distance apart, then up at the full distance; for
	 * 400 the moves are at 150, 250, 350 and 450. Every event has the same timestamp and x 100.
	 */
	private static void pull(View view, float distance) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 50 + distance * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 50 + distance, 0));
	}
}
