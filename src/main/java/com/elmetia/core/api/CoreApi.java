/*
 * Builds and sends the request for the ways of earning influence. On success, the answer's "items"
 * array is parsed into Announcement models inside the ListResponseSpec that the adapter receives.
 */
package com.elmetia.core.api;

import com.elmetia.core.ApiUrls;
import com.elmetia.model.Announcement;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.network.request.RequestManager;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

/**
 * Requests of the community's general information.
 */
public class CoreApi {

	/**
	 * The ways of earning influence, as announcements (title and content) under "items" of a
	 * ListResponseSpec. Returns the request's tag.
	 */
	public static int getInfluenceItems(KTNetRequestAdapter adapter) {
		// needsLogin is false, yet newRequest still attaches a logged-in player's user_token.
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/influence/items"), false, adapter);
		request.setSuccessObject(new ListResponseSpec("items", Announcement.class));
		return RequestManager.sendRequest(request);
	}
}
