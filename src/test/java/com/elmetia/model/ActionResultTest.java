/*
 * Sends one request through RequestManager to an endpoint registered on an SdkServer, and checks
 * that the answer is parsed into an ActionResult with its reward items. The endpoint echoes the
 * type and count parameters back inside the reward, so the assertions prove both that the
 * parameters went out and that the reward fields came back. The adapter stores the success or
 * failure object, and the test polls the main looper until one arrives.
 */
package com.elmetia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.core.ApiUrls;
import com.elmetia.network.request.RequestManager;
import com.elmetia.open.KTRewardItem;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ActionResultTest {
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aGrantedRewardArrivesAsRewardItems() throws Exception {
		// Grants the reward it was asked for: one item of the type sent, as many as sent.
		server.on("test/reward", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// type is parsed to an int for type_id, while count is put back as the text the
				// server received, so the item's value arrives as a string.
				JSONObject item = new JSONObject().put("type_id", Integer.parseInt(call.param("type")))
						.put("value", call.param("count")).put("name", "Gold").put("icon", "gold.png");
				JSONObject reward = new JSONObject().put("msg_id", "m-" + call.param("type"))
						.put("contents", new JSONArray().put(item));
				return new JSONObject().put("game_id", 7).put("has_reward", 1).put("reward", reward);
			}
		});
		final Object[] result = new Object[1];
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("test/reward"), false, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
				result[0] = success ? successObj : failureObj;
			}
		});
		request.addParameter("type", 2);
		request.addParameter("count", 3);
		// Asks for a successful answer to be built as an ActionResult, which the cast below relies
		// on.
		request.setSuccessClass(ActionResult.class);
		RequestManager.sendRequest(request);
		// Polls for up to ten seconds, idling the main looper so the adapter's callback can run;
		// if the request failed, result holds the failure object and the cast below fails the
		// test.
		long end = System.currentTimeMillis() + 10000;
		while (result[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}

		ActionResult actionResult = (ActionResult) result[0];
		assertTrue(actionResult.hasReward);
		// msg_id was built as m- plus the type sent, so type 2 gives m-2.
		assertEquals("m-2", actionResult.msgId);
		assertEquals(1, actionResult.rewardItems.size());
		KTRewardItem item = (KTRewardItem) actionResult.rewardItems.get(0);
		assertEquals(2, item.getTypeId());
		// A value sent as text still counts, as the reward page shows it: "x3".
		assertEquals("x3", "x" + item.getValue());
		assertEquals("Gold", item.getName());
		assertEquals("gold.png", item.getIcon());
	}
}
