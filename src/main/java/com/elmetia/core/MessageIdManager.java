package com.elmetia.core;

import com.lanvotec.util.KTPreferences;

import org.json.JSONObject;

/**
 * Keeps the id of the newest message of the message box (preference kt_query_last_msgid) and the
 * message box's badge (1) from the answers of MessageRequests.queryLastMsgId.
 */
public class MessageIdManager {

	private static MessageIdManager instance;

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
		if (lastMsgId.length() > 0) {
			KTPreferences.putString(AppContext.getContext(), "kt_query_last_msgid", lastMsgId);
		}
		Badges.setBadge(1, json.optInt("has_new") > 0);
	}
}
