/*
 * Builds the message-box calls of the logged-in player: a check for a newer message, a
 * cursor-paged list, and three POST reports that share one helper. All are made with needsLogin
 * set, so newRequest attaches the player's user_token. Every method except fetchMessages sends at
 * once and returns RequestManager's tag, which cancelRequestsByTag takes.
 */
package com.elmetia.core.api;

import com.elmetia.core.ApiUrls;
import com.elmetia.model.MessageItem;
import com.elmetia.network.request.RequestManager;
import com.elmetia.pagination.GameInformPagination;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

/**
 * Requests of the player's message box. The sent ones return their tag.
 */
public class MessageRequests {

	/**
	 * Asks for the id of the newest message: last_msg_id is the newest the player has seen ("0"
	 * for none). The answer is a JSONObject with has_new (1 when a newer message came) and
	 * last_msg_id (the newest message's id).
	 */
	public static int queryLastMsgId(String lastMsgId, KTNetRequestAdapter adapter) {
		// No success object or class is set, so RequestManager's parser hands the adapter the raw
		// JSONObject answer.
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("message/box/last_msg_id"), true, adapter);
		request.addParameter("last_msg_id", lastMsgId);
		return RequestManager.sendRequest(request);
	}

	/**
	 * A page of messages, newest first, older than the message id cursor (0 for the newest):
	 * "messages" as MessageItem, with last_msg_id the cursor of the next page. The request is
	 * returned unsent.
	 */
	public static KTNetRequest fetchMessages(int cursor, int count, KTNetRequestAdapter adapter) {
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("message/box/list"), true, adapter);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setSuccessObject(new GameInformPagination("messages", MessageItem.class));
		// The caller sends it, for example through RequestManager.sendRequest, and can change it
		// first; nothing reaches the adapter until it is sent.
		return request;
	}

	/**
	 * Marks messages read: their ids joined by commas (a leading comma is allowed).
	 */
	public static int reportRead(String msgIds, KTNetRequestAdapter adapter) {
		return report("message/box/read", "msg_ids", msgIds, adapter);
	}

	/**
	 * The player clicked a message.
	 */
	public static int reportClick(String msgId, KTNetRequestAdapter adapter) {
		return report("message/box/click", "msg_id", msgId, adapter);
	}

	/**
	 * The player clicked the download link of a message.
	 */
	public static int reportDownloadClick(String msgId, KTNetRequestAdapter adapter) {
		return report("message/box/download_click", "msg_id", msgId, adapter);
	}

	/**
	 * Shared by the three reports: one POST parameter, named by name and holding value as given,
	 * sent at once. The answer is the raw JSONObject, since no success type is set.
	 */
	private static int report(String path, String name, String value, KTNetRequestAdapter adapter) {
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl(path), true, adapter);
		request.setHttpMethod(KTNetRequest.POST);
		request.addParameter(name, value);
		return RequestManager.sendRequest(request);
	}
}
