/*
 * Runs the game activity against a local SdkServer whose game config places one popup ad space on
 * the window's close. The tests check what the close button does with and without that ad, and
 * that the ad's impression and click reach the stats records. closeAd is the shared path: start
 * the game, wait for its config, open the window, wait until the ad is cached, then close.
 * tearDown resets the window and empties KTPromoteManager's configuration, so later tests see no
 * close ad.
 */
package com.elmetia.core.page;

import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.analytics.uma.EventUploader;
import com.elmetia.model.GameConfig;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.GameWindow;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.sdk.R;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.CoreEndpoints;
import standin.SdkServer;

/** The community window's close, with the game's close ad first. */
@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {
	private SdkServer server;
	private String adId;
	private ActivityController<AppActivity> game;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		// the game's close ad: a popup of the ad service's ad, shown before the window closes
		adId = server.ads().addAd("ad_close_window", "admob", 1, new JSONObject().put("title", "Fleet Command")
				.put("description", "Build your navy").put("landing_url", "market://details?id=fleet"));
		// The ad space's code and its network entry match the ad added above, so that ad is the
		// one served into the popup.
		CoreEndpoints.current().gameConfig.getJSONObject("ad_config").put("ad_spaces", new JSONArray().put(new JSONObject(
				"{\"code\": \"ad_close_window\", \"type\": 2, \"switch\": 1, \"layout\": \"popup\","
						+ " \"ad_network\": [{\"code\": \"admob\", \"params\": {\"display_name\": \"AdMob\"}}]}")));
		// the uploader of earlier tests' games
		EventUploader.instance = null;
		// Cleared together with the uploader, so neither keeps an earlier test's state.
		GameConfig.statsConfig = null;
	}

	@After
	public void tearDown() {
		GameWindow.reset();
		server.stop();
		// no close ad for later tests
		KTPromoteManager.applyConfiguration(RuntimeEnvironment.getApplication(), new JSONObject());
		// The static load counts of ad units are dropped as well, so they do not carry into the
		// next test.
		KTPromoteManager.sUnitsLoadStatistics.clear();
	}

	/** Opens the window, waits for the close ad and closes the window: the ad's popup shows. */
	private Dialog closeAd() throws Exception {
		// The activity is kept in the game field so that a test can pause it later.
		game = Robolectric.buildActivity(AppActivity.class).setup();
		shadowOf(game.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The window is opened only after GameConfig has initialised from the server.
				return GameConfig.isInitialized();
			}
		});
		Dialog window = open();
		final KTPromotePosition position = KTPromoteManager.positionById("ad_close_window");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the position holds a cached ad, because the close is expected to
				// show it.
				return position.firstCache() != null;
			}
		});
		click(window.findViewById(R.id.kt_close));
		// The latest dialog must be a new one, the ad popup, while the window stays open behind
		// it.
		Dialog ad = ShadowDialog.getLatestDialog();
		assertNotSame(window, ad);
		assertTrue(ad.isShowing());
		return ad;
	}

	/** The ad's own view in the popup. */
	private static View unit(Dialog ad) {
		// The ad's view is the first child of the popup's content layout.
		return ((ViewGroup) ad.findViewById(R.id.kt_interstitial_ad_content_layout)).getChildAt(0);
	}

	@Test
	public void theCloseAdShowsBeforeTheWindowClosesAndClickingItClosesBoth() throws Exception {
		Dialog ad = closeAd();
		assertTrue(ElmeTia.isShowing());
		assertEquals("Fleet Command", ((TextView) unit(ad).findViewById(R.id.kt_ad_title)).getText().toString());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The show is tracked asynchronously, so the server's count is polled until it
				// reaches one.
				return server.ads().tracked("show", adId) == 1;
			}
		});

		// Clicking the ad closes both the popup and the window, and the server counts exactly one
		// click.
		click(unit(ad));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !ElmeTia.isShowing() && server.ads().tracked("click", adId) == 1;
			}
		});
		assertFalse(ad.isShowing());
		assertFalse(ElmeTia.isShowing());
	}

	@Test
	public void withoutACloseAdTheCloseButtonClosesTheWindow() throws Exception {
		// ads off: no close ad style, no ad spaces
		CoreEndpoints.current().gameConfig.put("ad_config", new JSONObject());
		// With the ad config emptied before the game starts, there is no ad position to wait for.
		GameWindow.startGame();
		Dialog window = open();
		click(window.findViewById(R.id.kt_close));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !ElmeTia.isShowing();
			}
		});
		assertFalse(window.isShowing());
		assertFalse(ElmeTia.isShowing());
	}

	/** The record of the ad event the data-stats server received, once it arrived. */
	private JSONObject record(final String key) throws Exception {
		// Polls because the records reach the stats server from the upload thread.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return find(key) != null;
			}
		});
		return find(key);
	}

	/**
	 * Returns the kv object of the first record whose record_key matches, or null while none has
	 * arrived.
	 */
	private JSONObject find(String key) throws Exception {
		synchronized (server.stats()) {
			for (JSONObject record : server.stats().records) {
				if (record.getString("record_key").equals(key)) {
					return record.getJSONObject("kv");
				}
			}
		}
		return null;
	}

	@Test
	public void anAdShownAndClickedIsLoggedToTheAnalytics() throws Exception {
		click(unit(closeAd()));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !ElmeTia.isShowing() && server.ads().tracked("click", adId) == 1;
			}
		});
		// the game goes to the background once the analytics took the ad's events (on its upload
		// thread, in order): it sends what it has then
		GameWindow.awaitQueued(EventUploader.getUploadExecutor());
		game.pause();
		// Each record's kv carries the ad space code and the ad network of the ad event.
		JSONObject shown = record("ad_impression");
		assertEquals("ad_close_window", shown.getString("ad_space_code"));
		assertEquals("admob", shown.getString("ad_network"));
		assertEquals("ad_close_window", record("ad_click").getString("ad_space_code"));
	}
}
