/*
 * Exercises the ToastUtil helpers under Robolectric: filling placeholders in string resources,
 * adding size parameters to image URLs, grouping digits, posting toasts to the main thread,
 * keeping a capped recent list, comparing version strings and asking for a runtime permission
 * through PermissionCallback. Tests that read resources or show a toast first call AppContext.init
 * with the Robolectric application.
 */
package com.elmetia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.elmetia.core.AppContext;
import com.elmetia.core.PermissionCallback;
import com.elmetia.model.SearchSuggestion;
import com.elmetia.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilTest {

	@Test
	public void placeholdersAreFilledInOrder() {
		AppContext.init(RuntimeEnvironment.getApplication(), "key", "secret");
		String rule = AppContext.getContext().getString(R.string.kt_rule_password);
		assertEquals("The password must be 6 to 18 characters long.", ToastUtil.format(rule, 6, 18));
		// formatNumber turns 1234 into 1,234, which fills the first placeholder before 5 fills the
		// second.
		assertEquals("You rank #1,234, in the bottom 5% of players.", ToastUtil.format(
				AppContext.getContext().getString(R.string.kt_you_rank_lower), ToastUtil.formatNumber("1234", 3), 5));
	}

	@Test
	public void imageUrlsAskForTheSize() {
		// A URL with no query gets ?w=&h= added, while one that already has a query gets the size
		// appended with &.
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
		// The minus sign stays in front and is not counted as a digit, so no comma follows it.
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
		// showToast only posts to the main looper, so nothing has shown after the worker ends
		// until the looper idles.
		assertNull(ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
	}

	private static SearchSuggestion keyword(String keyword) {
		SearchSuggestion suggestion = new SearchSuggestion();
		suggestion.keyword = keyword;
		return suggestion;
	}

	@Test
	public void aRecentListKeepsTheMostRecentLastWithoutRepeats() {
		List<SearchSuggestion> recent = new ArrayList<SearchSuggestion>();
		for (String k : new String[] {"a", "b", "c", "b", "d"}) {
			// With a cap of 3, a, b and c fill the list, the repeated b moves to the end to give
			// a, c, b, and then d pushes out the oldest entry, a.
			ToastUtil.addRecentItem(keyword(k), recent, 3);
		}
		assertEquals(3, recent.size());
		assertEquals("c", recent.get(0).keyword);
		assertEquals("b", recent.get(1).keyword);
		assertEquals("d", recent.get(2).keyword);
	}

	@Test
	public void versionsOrderByTheirParts() {
		// Parts compare as numbers, so 10 beats 9, and a larger first part wins whatever follows.
		assertTrue(ToastUtil.compareVersion("1.10.0") > ToastUtil.compareVersion("1.9.9"));
		assertTrue(ToastUtil.compareVersion("2") > ToastUtil.compareVersion("1.99.99"));
		// A missing trailing part counts as zero, and text that is not a version gives 0.
		assertEquals(ToastUtil.compareVersion("1.2"), ToastUtil.compareVersion("1.2.0"));
		assertEquals(0, ToastUtil.compareVersion("beta"));
	}

	static class Answer extends PermissionCallback {
		/**
		 * Boxed, so null means the callback has not been called yet.
		 */
		Boolean granted;
		boolean neverAgain;

		Answer() {
			super(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		@Override
		public void onPermissionResult(boolean granted, boolean willNeverAskAgain) {
			this.granted = granted;
			this.neverAgain = willNeverAskAgain;
		}
	}

	@Test
	public void aPermissionIsAskedOnlyWhenNotHeldAndTheAnswerComesBack() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ShadowActivity shadow = shadowOf(activity);

		Answer asked = new Answer();
		ToastUtil.requestPermission(activity, asked);
		// The permission is not held, so a request is made and no answer has arrived yet.
		assertNull(asked.granted);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// -1 is PERMISSION_DENIED; dispatch returns true when the code matches the pending request
		// and hands the callback its answer.
		assertTrue(PermissionCallback.dispatch(request.requestCode, request.requestedPermissions, new int[] {-1}));
		assertFalse(asked.granted);
		assertTrue(asked.neverAgain);
		// The request is spent once it is answered, so a second result with the same code is not
		// claimed.
		assertFalse(PermissionCallback.dispatch(request.requestCode, request.requestedPermissions, new int[] {0}));

		shadow.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Answer held = new Answer();
		// Once the permission is granted, the callback is answered at once without a request.
		ToastUtil.requestPermission(activity, held);
		assertTrue(held.granted);
	}
}
