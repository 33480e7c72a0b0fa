/*
 * Checks that analytics events leave the SDK as JSON batches for the SdkServer's collector and its
 * data-stats endpoint. The first test calls onEvent directly and polls the captured logs. The
 * second launches the game activity and lets the SDK log its own use event under the configured
 * key, then pauses the game so the stats records, page views included, are sent. logged and
 * recorded flatten what the server received into lists of event ids and record keys for the
 * assertions.
 */
package com.elmetia.analytics.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elmetia.analytics.Analytics;
import com.elmetia.analytics.uma.EventUploader;
import com.elmetia.core.AppContext;
import com.elmetia.model.GameConfig;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.GameWindow;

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

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import standin.AnalyticsLogs;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class UmengAnalyticsTest {

	private SdkServer server;

	@Before
	public void startServer() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void stopServer() {
		GameWindow.reset();
		server.stop();
	}

	@Test
	public void anEventIsPostedToTheCollectorUnderItsSession() throws Exception {
		// The log capture is installed against this server before any event is raised, so the
		// first batch cannot go past it.
		AnalyticsLogs logs = AnalyticsLogs.install(server);
		Context context = RuntimeEnvironment.getApplication();
		// The application context, key and secret are set up before onEvent is called.
		AppContext.init(context, "key", "secret");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tab", "hot");
		HashMap<String, Object> datas = new HashMap<String, Object>();
		datas.put("appKey", "app-1");
		datas.put("eventId", "open_tab");
		datas.put("params", params);
		new UmengAnalytics().onEvent(context, datas, null);

		// Delivery happens off the test thread, so the loop polls every 20 ms for up to 10 s; on a
		// timeout it falls through and the size assertion fails with 0.
		long end = System.currentTimeMillis() + 10000;
		while (logs.batches().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		List<JSONObject> batches = logs.batches();
		assertEquals(1, batches.size());
		assertEquals("app-1", batches.get(0).getJSONObject("header").getString("appkey"));
		JSONArray sessions = batches.get(0).getJSONObject("body").getJSONArray("ekv");
		JSONObject session = sessions.getJSONObject(0);
		// Each session object has a single key whose value is the event array, so the first key is
		// taken without knowing the session id.
		JSONArray events = session.getJSONArray(session.keys().next());
		assertEquals("open_tab", events.getJSONObject(0).getString("id"));
		assertEquals("hot", events.getJSONObject(0).getString("tab"));
	}

	/** The event ids of the batches the collector received under the app key. */
	private List<String> logged(String appKey) throws Exception {
		List<String> ids = new java.util.ArrayList<String>();
		for (JSONObject batch : server.logs().batches()) {
			// Only batches whose header carries the given appkey count; the others are skipped
			// whole.
			if (appKey.equals(batch.getJSONObject("header").getString("appkey"))) {
				JSONArray sessions = batch.getJSONObject("body").getJSONArray("ekv");
				for (int i = 0; i < sessions.length(); i++) {
					// As in the first test, the one key of session i leads to its events, and each
					// event contributes its id in order.
					JSONArray events = sessions.getJSONObject(i).getJSONArray(sessions.getJSONObject(i).keys().next());
					for (int j = 0; j < events.length(); j++) {
						ids.add(events.getJSONObject(j).getString("id"));
					}
				}
			}
		}
		return ids;
	}

	/** The keys of the records the data-stats server received. */
	private List<String> recorded() throws Exception {
		List<String> keys = new java.util.ArrayList<String>();
		// Records are read under the stats object's lock, so a record appended by the server's
		// thread during the loop cannot break the iteration.
		synchronized (server.stats()) {
			for (JSONObject record : server.stats().records) {
				keys.add(record.getString("record_key"));
			}
		}
		return keys;
	}

	@Test
	public void theSdksEventsReachTheCollectorAndTheGamesPauseSendsTheRecordsWithThePageViews() throws Exception {
		// the analytics of earlier tests' games
		UmengAnalytics.instances = null;
		EventUploader.instance = null;
		GameConfig.statsConfig = null;
		Analytics.setFirstLaunch(true);
		final ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
		org.robolectric.Shadows.shadowOf(game.get().getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The window opens only after GameConfig is initialized, because the expected key comes
		// from the configuration's thirdparty_keys.
		GameWindow.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return GameConfig.isInitialized();
			}
		});
		GameWindow.open();
		GameWindow.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return logged("elmetia-analytics").contains("elmetia_used");
			}
		});
		// under the SDK's key, from the configuration's thirdparty_keys
		assertEquals(java.util.Arrays.asList("elmetia_used"), logged("elmetia-analytics"));

		// The window is dismissed and the main looper idled before the pause, so the page's work
		// is done when the records go out.
		ElmeTia.dismiss();
		GameWindow.idle();
		game.pause();
		GameWindow.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return recorded().contains("elmetia_used") && recorded().contains("pv_home");
			}
		});
		assertTrue(recorded().contains("elmetia_used"));
		assertTrue(recorded().contains("pv_home"));
		// The first record must carry the stats app id from the configuration.
		assertEquals("stats-app", server.stats().records.get(0).getString("app_id"));
	}
}
