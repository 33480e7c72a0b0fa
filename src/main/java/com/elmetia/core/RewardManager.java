/*
 * Asks the server for news of the message box using the stored newest id, and hands the answer to
 * MessageIdManager.handleQueryResult. The same preference and badge are therefore updated as by
 * MessageIdManager.check(). Unlike check(), only the id query is sent, not the fetch of the newest
 * message.
 */
package com.elmetia.core;

import com.elmetia.core.api.MessageRequests;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTPreferences;

/**
 * The player's rewards come as messages of the message box; refresh() asks the server for new
 * ones after an action earned a reward, so the message box's badge shows it.
 */
public class RewardManager {

	private static RewardManager instance;

	/**
	 * One lazily made instance; it holds no state.
	 */
	public static synchronized RewardManager getInstance() {
		if (instance == null) {
			instance = new RewardManager();
		}
		return instance;
	}

	public void refresh() {
		String lastMsgId = KTPreferences.getPreferences(AppContext.getContext()).getString("kt_query_last_msgid", "0");
		MessageRequests.queryLastMsgId(lastMsgId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
				MessageIdManager.getInstance().handleQueryResult(success, data, error);
			}
		});
	}
}
