/*
 * Checks DateUtils' countdown text and its one-second tap throttle, using Robolectric's main
 * looper clock.
 */
package com.elmetia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

	@Test
	public void theRemainingTimeShowsDaysOnlyFromADayOn() {
		assertNull(DateUtils.formatRemainTime(-1));
		assertEquals("00:00:00", DateUtils.formatRemainTime(0));
		// 18189 seconds split into 5 hours, 3 minutes and 9 seconds, each padded to two digits.
		assertEquals("05:03:09", DateUtils.formatRemainTime(5 * 3600 + 3 * 60 + 9));
		// 176400 seconds is 2 days plus 3600 s, so a day count goes before the clock.
		assertEquals("2d 01:00:00", DateUtils.formatRemainTime(2 * 86400 + 3600));
	}

	@Test
	public void aTapWithinASecondOfTheLastOneLetThroughIsThrottled() {
		// Moves the clock 5 s ahead so that the first tap is let through.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(DateUtils.isThrottled());
		assertTrue(DateUtils.isThrottled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Exactly 1000 ms after the tap that was let through, a tap is no longer throttled.
		assertFalse(DateUtils.isThrottled());
	}
}
