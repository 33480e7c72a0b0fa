/*
 * Sends one unpaged request for the hot page. Each successful answer gets a fresh
 * TopicHomePagination, made from the class by RequestManager's parser.
 */
package com.elmetia.core.request;

import com.elmetia.core.ApiUrls;
import com.elmetia.network.request.RequestManager;
import com.elmetia.pagination.TopicHomePagination;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

/**
 * Builds and sends the request of the hot page's data (featured and rising topics, categories,
 * banners), sent as the options say. Returns its tag.
 */
public class RequestBuilder {

	public static int build(RequestManager.RequestOptions options, KTNetRequestAdapter adapter) {
		// options may be null, which keeps the request's default retry and timeout.
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/topic/home", 3), false, options, adapter);
		request.setSuccessClass(TopicHomePagination.class);
		return RequestManager.sendRequest(request);
	}
}
