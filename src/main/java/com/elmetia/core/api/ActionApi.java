/*
 * Builds and sends POST requests for actions that may earn rewards and for reward claims. Each
 * method makes the request for its endpoint, adds its parameters and, where needed, sets how a
 * successful answer is parsed. It then returns the tag that RequestManager.sendRequest gives.
 * claimReward and finishReward both take the id of a reward message.
 */
package com.elmetia.core.api;

import com.elmetia.core.ApiUrls;
import com.elmetia.model.ActionResult;
import com.elmetia.network.request.RequestManager;
import com.elmetia.open.KTRewardItem;
import com.elmetia.pagination.GameRewardsPagination;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

/**
 * The player's actions that may earn a reward (a topic or collection shared), and the claiming of
 * the rewards they earn. Each call sends one request for the logged-in player and returns its
 * tag (RequestManager.sendRequest).
 */
public class ActionApi {

	/**
	 * Reports an action on a target: type 0 a topic shared, 1 a collection shared; extra, when
	 * not null, goes with it. The answer is an ActionResult: whether it earned a reward, and the
	 * reward's message and items.
	 */
	public static int postAction(int type, String targetId, String extra, KTNetRequestAdapter adapter) {
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/action/post"), true, adapter);
		request.setHttpMethod(KTNetRequest.POST);
		// type is sent as a number: 0 for a shared topic, 1 for a shared collection.
		request.addParameter("type", type);
		request.addParameter("target_id", targetId);
		// Without extra, the parameter is left out altogether rather than sent empty.
		if (extra != null) {
			request.addParameter("extra", extra);
		}
		// A successful answer is parsed into an ActionResult before the adapter gets it.
		request.setSuccessClass(ActionResult.class);
		return RequestManager.sendRequest(request);
	}

	/**
	 * Claims the reward of a reward message. The answer is the reward's items ("rewards", as
	 * KTRewardItem) with the server's signature over them.
	 */
	public static int claimReward(String messageId, KTNetRequestAdapter adapter) {
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/reward/claim"), true, adapter);
		request.setHttpMethod(KTNetRequest.POST);
		request.addParameter("msg_id", messageId);
		// The items are read from the answer's "rewards" key as KTRewardItem objects.
		request.setSuccessObject(new GameRewardsPagination("rewards", KTRewardItem.class));
		return RequestManager.sendRequest(request);
	}

	/**
	 * Tells the server the player has seen the reward of a message, which closes the message.
	 */
	public static int finishReward(String messageId, KTNetRequestAdapter adapter) {
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/reward/finish"), true, adapter);
		request.setHttpMethod(KTNetRequest.POST);
		request.addParameter("msg_id", messageId);
		return RequestManager.sendRequest(request);
	}
}
