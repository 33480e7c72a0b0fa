package com.elmetia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.core.AppContext;
import com.elmetia.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilTest {

	@Test
	public void placeholdersAreFilledInOrder() {
		AppContext.init(RuntimeEnvironment.getApplication(), "key", "secret");
		String rule = AppContext.getContext().getString(R.string.kt_rule_password);
		assertEquals("The password must be 6 to 18 characters long.", ToastUtil.format(rule, 6, 18));
		assertEquals("You rank #1,234, in the bottom 5% of players.", ToastUtil.format(
				AppContext.getContext().getString(R.string.kt_you_rank_lower), ToastUtil.formatNumber("1234", 3), 5));
	}

	@Test
	public void imageUrlsAskForTheSize() {
		assertEquals("http://h/a.png?w=200&h=100", ToastUtil.buildImageUrl("http://h/a.png", 200, 100));
		assertEquals("https://h/a?id=3&w=720&h=1280", ToastUtil.buildImageUrl("https://h/a?id=3", 720, 1280));
		// Local files and missing urls are left as they are.
		assertEquals("/sdcard/a.jpg", ToastUtil.buildImageUrl("/sdcard/a.jpg", 720, 1280));
		assertNull(ToastUtil.buildImageUrl(null, 120, 120));
		assertEquals("", ToastUtil.buildImageUrl("", 120, 120));
	}

	@Test
	public void digitsAreGroupedFromTheRight() {
		assertEquals("1,234,567", ToastUtil.formatNumber("1234567", 3));
		assertEquals("123,456", ToastUtil.formatNumber("123456", 3));
		assertEquals("-123,456", ToastUtil.formatNumber("-123456", 3));
		assertEquals("999", ToastUtil.formatNumber("999", 3));
	}

	@Test
	public void aToastFromAnotherThreadShowsOnTheMainThread() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication(), "key", "secret");
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showToast("saved");
			}
		});
		worker.start();
		worker.join(5000);
		assertNull(ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
	}
}
