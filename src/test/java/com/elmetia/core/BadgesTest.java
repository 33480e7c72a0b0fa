/*
 * Sets and clears badge bits through Badges and counts the notifications NotificationCenter
 * delivers under the observed name, idling the main looper before each count so that posts queued
 * there have run.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvotec.notification.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Observable;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class BadgesTest {

	@Test
	public void eachBitIsSetAndClearedAloneAndChangesArePosted() {
		final int[] posted = {0};
		Observer observer = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				posted[0]++;
			}
		};
		NotificationCenter.addObserver(observer, "kt.newmsgstatus.changed");
		try {
			Badges.setBadge(8, true);
			Badges.setBadge(16, true);
			// Setting a bit that is already set posts nothing, so three calls give only two
			// updates.
			Badges.setBadge(16, true);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(Badges.hasBadge(8));
			// hasBadge is true when any bit of the mask is set: only 8 is set, yet 8 | 4096 is
			// true while 4096 alone is false.
			assertTrue(Badges.hasBadge(8 | 4096));
			assertFalse(Badges.hasBadge(4096));
			assertEquals(2, posted[0]);

			Badges.setBadge(8, false);
			// Clearing a bit that was never set posts nothing, so the count rises only from 2 to
			// 3.
			Badges.setBadge(4096, false);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(Badges.hasBadge(8));
			assertTrue(Badges.hasBadge(16));
			assertEquals(3, posted[0]);
		} finally {
			// Clears both bits in one mask so the static badge state does not carry into other
			// tests.
			Badges.setBadge(8 | 16, false);
			NotificationCenter.removeObserver(observer);
		}
	}
}
