/*
 * Drives ActionApi against a local SdkServer. Posting an action earns the campaign's reward once,
 * the reward is claimed and comes back with a signature for its message id, and finishing it is
 * recorded on the server. Each call completes an Outcome that the test awaits, and the server's
 * call log lets the outgoing request itself be checked.
 */
package com.elmetia.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.core.AppContext;
import com.elmetia.model.ActionResult;
import com.elmetia.network.request.Outcome;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.pagination.GameRewardsPagination;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.CoreEndpoints;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ActionApiTest {
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh server for each test, stopped in tearDown.
		server = SdkServer.start();
		AppContext.init(RuntimeEnvironment.getApplication(), "key", "game-secret");
		// the game registered on the stand-in, and its app key as the SDK's start sends it
		CoreEndpoints.current().games.put("key", "game-secret");
		CoreEndpoints.current().appKey = "key";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aSharedTopicEarnsItsRewardOnceAndTheClaimIsSigned() throws Exception {
		// A campaign for action type 0 on target 42, with two reward items worth 5 and 10.
		CoreEndpoints.current().campaign(0, "42", new JSONArray()
				.put(new JSONObject().put("type_id", 1).put("value", 5))
				.put(new JSONObject().put("type_id", 2).put("value", 10)));

		Outcome first = new Outcome();
		ActionApi.postAction(0, "42", null, first);
		ActionResult result = (ActionResult) first.await().result;
		assertTrue(result.hasReward);
		assertEquals(2, result.rewardItems.size());
		// The first recorded call is the action post, sent as POST with the type and target as
		// parameters.
		SdkServer.Call call = server.calls().get(0);
		assertEquals("POST", call.method);
		assertEquals("0", call.param("type"));
		assertEquals("42", call.param("target_id"));

		Outcome again = new Outcome();
		ActionApi.postAction(0, "42", null, again);
		// The same action on the same target a second time earns nothing.
		assertFalse(((ActionResult) again.await().result).hasReward);

		Outcome claim = new Outcome();
		ActionApi.claimReward(result.msgId, claim);
		GameRewardsPagination rewards = (GameRewardsPagination) claim.await().result;
		// checkSignature is given the message id the claim was made for and must accept the
		// server's answer.
		assertTrue(rewards.checkSignature(result.msgId));
		List items = rewards.getItems();
		// The second item keeps its value of 10, so the items arrive in the campaign's order.
		assertEquals(10, ((KTRewardItem) items.get(1)).getValue());

		Outcome finish = new Outcome();
		ActionApi.finishReward(result.msgId, finish);
		assertTrue(finish.await().success);
		// The server records the finished message id, which shows that the finish request carried
		// it.
		assertEquals(result.msgId, CoreEndpoints.current().finished().get(0));
	}

	@Test
	public void aRewardMessageTheServerDoesNotKnowIsRefused() throws Exception {
		Outcome claim = new Outcome();
		// A message id the server never issued fails, with NO_SUCH_MESSAGE as the KTError code.
		ActionApi.claimReward("999", claim);
		assertFalse(claim.await().success);
		assertEquals(CoreEndpoints.NO_SUCH_MESSAGE, ((KTError) claim.error).code);
	}
}
