package com.elmetia.analytics.umeng;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elmetia.core.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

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
		server.stop();
	}

	@Test
	public void anEventIsPostedToTheCollectorUnderItsSession() throws Exception {
		AnalyticsLogs logs = AnalyticsLogs.install(server);
		Context context = RuntimeEnvironment.getApplication();
		AppContext.init(context, "key", "secret");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tab", "hot");
		HashMap<String, Object> datas = new HashMap<String, Object>();
		datas.put("appKey", "app-1");
		datas.put("eventId", "open_tab");
		datas.put("params", params);
		new UmengAnalytics().onEvent(context, datas, null);

		long end = System.currentTimeMillis() + 10000;
		while (logs.batches().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		List<JSONObject> batches = logs.batches();
		assertEquals(1, batches.size());
		assertEquals("app-1", batches.get(0).getJSONObject("header").getString("appkey"));
		JSONArray sessions = batches.get(0).getJSONObject("body").getJSONArray("ekv");
		JSONObject session = sessions.getJSONObject(0);
		JSONArray events = session.getJSONArray(session.keys().next());
		assertEquals("open_tab", events.getJSONObject(0).getString("id"));
		assertEquals("hot", events.getJSONObject(0).getString("tab"));
	}
}
