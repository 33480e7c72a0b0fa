/*
 * Tracks the newest message id of the message box in preferences, and the box's badge, and fetches
 * the newest message for the conversation list. check() sends two independent requests whose
 * answers may arrive in either order. The first sends the stored id and its answer goes to
 * handleQueryResult; the second asks for the first message. RewardManager also passes its own
 * query answers to handleQueryResult, so both paths update the same preference and badge.
 */
package com.elmetia.core;

import com.elmetia.core.api.MessageRequests;
import com.elmetia.model.MessageItem;
import com.elmetia.network.request.RequestManager;
import com.elmetia.pagination.GameInformPagination;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTPreferences;

import org.json.JSONObject;

/**
 * Keeps the id of the newest message of the message box (preference kt_query_last_msgid) and the
 * message box's badge (1) from the answers of MessageRequests.queryLastMsgId; check() also keeps
 * the newest message for the conversation list's message box row (AppConfig2.recentMessages).
 */
public class MessageIdManager {

	private static MessageIdManager instance;

	/**
	 * Lazy, synchronized creation gives one shared instance; it holds no fields, so the instance
	 * only groups the methods.
	 */
	public static synchronized MessageIdManager getInstance() {
		if (instance == null) {
			instance = new MessageIdManager();
		}
		return instance;
	}

	/**
	 * A failed query changes nothing. A successful one stores the newest id and sets the badge
	 * when a newer message came.
	 */
	public void handleQueryResult(boolean success, Object data, Object error) {
		if (!success || !(data instanceof JSONObject)) {
			return;
		}
		JSONObject json = (JSONObject) data;
		String lastMsgId = json.optString("last_msg_id");
		// An empty or missing id leaves the stored one, so the next query still sends the last
		// known id.
		if (lastMsgId.length() > 0) {
			KTPreferences.putString(AppContext.getContext(), "kt_query_last_msgid", lastMsgId);
		}
		// The badge is set or cleared on every successful answer; a missing has_new counts as 0
		// and clears it.
		Badges.setBadge(1, json.optInt("has_new") > 0);
	}

	/**
	 * Asks the server whether a message came, and for the newest message; the conversation list
	 * shows it once "kt.newmsgstatus.changed" is posted.
	 */
	public void check() {
		// The last known id goes with the query; before any answer has stored one, "0" is sent.
		String lastMsgId = KTPreferences.getPreferences(AppContext.getContext()).getString("kt_query_last_msgid", "0");
		MessageRequests.queryLastMsgId(lastMsgId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
				handleQueryResult(success, data, error);
			}
		});
		RequestManager.sendRequest(MessageRequests.fetchMessages(0, 1, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
				if (success && !((GameInformPagination) data).getItems().isEmpty()) {
					// The list is replaced, not appended to, so it holds just the newest message.
					// An empty answer leaves the previous message and posts nothing.
					AppConfig2.recentMessages.clear();
					AppConfig2.recentMessages.add((MessageItem) ((GameInformPagination) data).getItems().get(0));
					NotificationCenter.postNotification("kt.newmsgstatus.changed");
				}
			}
		}));
	}
}
