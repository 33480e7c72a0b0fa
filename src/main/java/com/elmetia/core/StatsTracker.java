/*
 * Sends one page-view event per call as a POST whose answer nothing handles.
 */
package com.elmetia.core;

import android.text.TextUtils;

import com.elmetia.network.request.RequestManager;
import com.lanvotec.net.KTNetRequest;

import java.util.ArrayList;

/**
 * Counts on the server which pages the players open from where: the page, its arguments (e.g. a
 * category id) and the source (e.g. "hot_category"). Nothing waits for the answer.
 */
public class StatsTracker {

	public static void track(String page, ArrayList<String> args, String source) {
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("stats/page/track"), false, null);
		request.setHttpMethod(KTNetRequest.POST);
		request.addParameter("page", page);
		// The arguments are joined with commas, e.g. ["12", "hot"] becomes "12,hot"; a null list
		// sends an empty string.
		request.addParameter("args", args == null ? "" : TextUtils.join(",", args));
		request.addParameter("source", source);
		RequestManager.sendRequest(request);
	}
}
