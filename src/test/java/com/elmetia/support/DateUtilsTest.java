package com.elmetia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elmetia.core.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

	@Test
	public void timesAreShownAsHowLongAgo() {
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		assertEquals("Just now", DateUtils.formatTime(context, now - 59 * 1000L, false));
		assertEquals("Just now", DateUtils.formatTime(context, now + 60 * 1000L, false));
		assertEquals("5 min ago", DateUtils.formatTime(context, now - 5 * 60 * 1000L - 10, false));
		assertEquals("23 h ago", DateUtils.formatTime(context, now - 23 * 3600 * 1000L - 10, true));
		assertEquals("6 d ago", DateUtils.formatTime(context, now - 6 * 86400 * 1000L - 10, false));
		long old = now - 8 * 86400 * 1000L;
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(old)), DateUtils.formatTime(context, old, false));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(old)), DateUtils.formatTime(context, old, true));
	}

	@Test
	public void countsAreShortened() {
		assertEquals("999", DateUtils.formatCount(999));
		assertEquals("1K", DateUtils.formatCount(1000));
		assertEquals("1.2K", DateUtils.formatCount(1299));
		assertEquals("3.4M", DateUtils.formatCount(3450000));
	}

	@Test
	public void passwordsBreakingTheRuleAreRefusedWithTheRule() {
		Context context = RuntimeEnvironment.getApplication();
		AppContext.init(context, "key", "secret");
		assertFalse(DateUtils.checkPassword(context, "abc12"));
		assertEquals("The password must be 6 to 18 characters long.", ShadowToast.getTextOfLatestToast());
		assertFalse(DateUtils.checkPassword(context, null));
		assertFalse(DateUtils.checkPassword(context, "abcdefghij0123456789"));
		assertFalse(DateUtils.checkPassword(context, "abc_123"));
		assertEquals("The password may contain only letters and digits.", ShadowToast.getTextOfLatestToast());
		assertTrue(DateUtils.checkPassword(context, "abc123"));
		// One toast for each refusal, none for the password that passes.
		assertEquals(4, ShadowToast.shownToastCount());
	}
}
