package com.elmetia.interstial.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.InterstitialAd;
import com.elmetia.network.request.RequestManager;

/**
 * Static helpers for the interstitial endpoints. Each one builds, fills and sends a single request
 * and returns the code from RequestManager.sendRequest.
 */
public class InterstitialApi {

	/**
	 * 查询互动广告
	 * @param intelligentPoint 智能入口点
	 * @param adapter 请求回调
	 * @return 请求码
	 */
	public static int queryInterstitial(String intelligentPoint, KTNetRequestAdapter adapter) {
		// Unlike show and click, the query URL is built with an extra argument of 3 to buildUrl.
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/intersitial/query", 3), false, adapter);
		request.addParameter("point", intelligentPoint);
		// Only the query parses a successful response into InterstitialAd. Show and click only
		// report an event.
		request.setSuccessClass(InterstitialAd.class);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 上报互动广告的展示
	 * @param intersitialId 互动广告id
	 * @param point 展示该互动广告的智能入口
	 * @param adapter 请求回调
	 * @return 请求码
	 */
	public static int showInterstitial(String intersitialId, String point, KTNetRequestAdapter adapter) {
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/intersitial/show"), false, adapter);
		request.addParameter("intersitial_id", intersitialId);
		request.addParameter("point", point);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 上报互动广告的点击
	 * @param intersitialId 互动广告id
	 * @param point 展示该互动广告的智能入口
	 * @param adapter 请求回调
	 * @return 请求码
	 */
	public static int clickInterstitial(String intersitialId, String point, KTNetRequestAdapter adapter) {
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/intersitial/click"), false, adapter);
		request.addParameter("intersitial_id", intersitialId);
		request.addParameter("point", point);
		return RequestManager.sendRequest(request);
	}
}
