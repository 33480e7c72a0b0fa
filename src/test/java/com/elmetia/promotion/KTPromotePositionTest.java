/*
 * Checks that a configured ad position fetches its unit from the local SdkServer, draws it in an
 * interstitial dialog, and reports load, show and click for it. setUp starts the server and an
 * activity and initialises AppContext before each test, and tearDown stops the server. The test
 * applies an ad-space configuration, registers the dialog observers, and then posts two
 * notifications. Because loading runs off the test thread, waitFor pumps the main looper until the
 * server has tracked each report. Only then are the request's parameters, the cached unit and the
 * dialog's views checked.
 */
package com.elmetia.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.promotion.mediation.MediationService;
import com.elmetia.sdk.R;
import com.elmetia.support.PromoteDialogs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class KTPromotePositionTest {
	SdkServer server;
	Activity activity;

	/**
	 * Runs before each test, so every test gets a fresh server and activity, and AppContext is
	 * initialised with that activity before any promotion code reads it.
	 */
	@Before
	public void start() throws Exception {
		server = SdkServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.init(activity, "key", "secret");
		// only this test's observers: the game's starts in earlier tests registered theirs
		NotificationCenter.removeAllObservers("kt.bi.updated");
		NotificationCenter.removeAllObservers("kt.mainwindow.open");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls the condition up to 500 times, idling the main looper and sleeping 10 ms each time, so
	 * it gives up after about 5 s. The final assertTrue fails the test if the condition never
	 * held.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	@Test
	public void aConfiguredPositionHoldsTheAdServersUnitAndReportsItsShowAndClick() throws Exception {
		// The server keeps this ad under the same space code and network code that the
		// configuration below names, and returns its id so that the tracked reports can be counted
		// per ad.
		final String adId = server.ads().addAd("ad_close_window", "admob", 1, new JSONObject()
				.put("title", "Fleet Command").put("description", "Build your navy").put("landing_url", "market://details?id=fleet"));
		// Declares one switched-on popup space with a single network, whose display_name is the
		// text that later appears in the unit's flag after the localised ad label.
		KTPromoteManager.applyConfiguration(activity, new JSONObject("{\"ad_spaces\": [{\"code\": \"ad_close_window\", \"type\": 2,"
				+ " \"switch\": 1, \"layout\": \"popup\", \"ad_network\": [{\"code\": \"admob\", \"params\": {\"display_name\": \"AdMob\"}}]}]}"));
		PromoteDialogs.registerObservers(activity);
		Notification updated = new Notification("kt.bi.updated");
		updated.arg1 = 1;
		// The kt.bi.updated notification (with arg1 set to 1), followed by kt.mainwindow.open, is
		// what starts the position's loading here. The wait below depends on both notifications
		// having been queued.
		NotificationCenter.enqueueNotification(updated);
		NotificationCenter.enqueueNotification(new Notification("kt.mainwindow.open"));

		final KTPromotePosition position = KTPromoteManager.positionById("ad_close_window");
		// Both conditions are needed, because the unit can be cached before the server has
		// recorded the load report.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return position.firstCache() != null && server.ads().tracked("load", adId) == 1;
			}
		});
		List<SdkServer.Call> requests = server.calls("v3/game/ad/request");
		// Takes the newest request, so a request left over from an earlier load can't satisfy
		// these checks.
		SdkServer.Call request = requests.get(requests.size() - 1);
		assertEquals("ad_close_window", request.param("ad_space_code"));
		assertEquals("250", request.param("ad_unit_height"));
		KTPromoteUnit unit = position.firstCache();
		assertEquals("Fleet Command", unit.title());
		assertEquals("admob", unit.adNetwork());
		// sUnitsLoadStatistics is a static map keyed by network code. Exactly one success means
		// this load was the only one counted for admob.
		assertEquals(1, KTPromoteManager.sUnitsLoadStatistics.get("admob").successCount);

		// Returns true only when a cached unit was shown, so a false result here would mean the
		// dialog never opened.
		assertTrue(PromoteDialogs.showInterstitial(position, "Suggested", false, false, null));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View unitView = dialog.findViewById(R.id.kt_interstitial_ad_content_layout);
		assertEquals("Fleet Command", ((TextView) unitView.findViewById(R.id.kt_ad_title)).getText().toString());
		// The flag's text is the localised kt_ad string, a space, and the network's display_name
		// from the configuration, which gives "… AdMob" here.
		assertEquals(activity.getString(R.string.kt_ad) + " AdMob", ((TextView) unitView.findViewById(R.id.kt_ad_flag)).getText().toString());

		// Clicking the unit's own view is what sends both show and click. The wait also requires
		// the dialog to close, since that follows the click.
		unit.getView(activity, null).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.ads().tracked("show", adId) == 1 && server.ads().tracked("click", adId) == 1
						&& !dialog.isShowing();
			}
		});
		assertFalse(dialog.isShowing());
		// The shown unit is consumed, so the position holds no cached unit until it loads again.
		assertNull(position.firstCache());
		// The click opens the ad's landing_url as an intent, whose data must match the URI that
		// was configured.
		Intent landing = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=fleet"), landing.getData());
	}
}
