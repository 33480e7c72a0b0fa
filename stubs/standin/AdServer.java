/*
 * Stand-in for the ad service of the SDK's game server, added to a running SdkServer. It keeps
 * the ads given to it per ad space (position code) and answers the SDK's ad query,
 * v3/game/ad/request, with the next ads of the space in turn, in the shape the SDK parses: the
 * network code, the ads (content, type) and their load, show and click tracking URLs, which
 * point back at this server (ad/track/load, ad/track/show, ad/track/click) and are counted there.
 * A space without ads answers an empty list.
 *
 * It also keeps the server's interstitials given to it, one per point (the game's entry point),
 * and answers the SDK's query for a point, v3/game/intersitial/query, with its interstitial under
 * "intersitial", in the keys model.InterstitialAd reads, or with none; the interstitial's show
 * and click reports (game/intersitial/show, game/intersitial/click) are counted as an ad's.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
	static class Ad {
		String id;
		String network;
		int type;
		JSONObject content;
	}

	private final SdkServer server;
	private final Map<String, List<Ad>> ads = new HashMap<String, List<Ad>>();
	private final Map<String, Integer> cursors = new HashMap<String, Integer>();
	private final Map<String, Integer> tracked = new HashMap<String, Integer>();
	private final Map<String, JSONObject> interstitials = new HashMap<String, JSONObject>();
	private int lastId;

	public AdServer(SdkServer server) {
		this.server = server;
		server.on("v3/game/ad/request", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				String num = call.param("ad_num");
				return request(call.param("ad_space_code"), num == null ? 1 : Integer.parseInt(num));
			}
		});
		for (final String kind : new String[] { "load", "show", "click" }) {
			server.on("ad/track/" + kind, new SdkServer.Endpoint() {
				@Override
				public JSONObject answer(SdkServer.Call call) {
					track(kind, call.param("ad"));
					return null;
				}
			});
		}
		server.on("v3/game/intersitial/query", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return interstitial(call.param("point"));
			}
		});
		for (final String kind : new String[] { "show", "click" }) {
			server.on("game/intersitial/" + kind, new SdkServer.Endpoint() {
				@Override
				public JSONObject answer(SdkServer.Call call) {
					track(kind, call.param("intersitial_id"));
					return null;
				}
			});
		}
	}

	/**
	 * Gives the point its interstitial: its fields in the keys InterstitialAd reads (title,
	 * content, icon_url, button_title, action, action_value, ...). Returns the interstitial's id,
	 * which its show and click reports carry.
	 */
	public synchronized String addInterstitial(String point, JSONObject fields) throws Exception {
		String id = String.valueOf(++lastId);
		interstitials.put(point, new JSONObject(fields.toString()).put("intersitial_id", id));
		return id;
	}

	synchronized JSONObject interstitial(String point) throws Exception {
		JSONObject interstitial = interstitials.get(point);
		return interstitial == null ? null : new JSONObject().put("intersitial", interstitial);
	}

	/**
	 * Adds an ad to the space: its network, its type (1 an app install, 2 content) and its
	 * content (title, description, landing_url, cta, icon, image, rating, inapp_open). Returns
	 * the ad's id, which its tracking calls carry.
	 */
	public synchronized String addAd(String adSpaceCode, String network, int type, JSONObject content) {
		Ad ad = new Ad();
		ad.id = String.valueOf(++lastId);
		ad.network = network;
		ad.type = type;
		ad.content = content;
		List<Ad> list = ads.get(adSpaceCode);
		if (list == null) {
			list = new ArrayList<Ad>();
			ads.put(adSpaceCode, list);
		}
		list.add(ad);
		return ad.id;
	}

	/**
	 * How often the ad's (or the interstitial's) load, show or click was reported.
	 */
	public synchronized int tracked(String kind, String adId) {
		Integer count = tracked.get(kind + ":" + adId);
		return count == null ? 0 : count;
	}

	synchronized void track(String kind, String adId) {
		tracked.put(kind + ":" + adId, tracked(kind, adId) + 1);
	}

	/**
	 * The next ad of the space and, up to num, the ads after it of the same network.
	 */
	synchronized JSONObject request(String adSpaceCode, int num) throws Exception {
		JSONObject answer = new JSONObject();
		JSONArray answered = new JSONArray();
		answer.put("ads", answered);
		List<Ad> list = ads.get(adSpaceCode);
		if (list == null || list.isEmpty()) {
			return answer;
		}
		Integer cursor = cursors.get(adSpaceCode);
		int first = cursor == null ? 0 : cursor;
		String network = list.get(first % list.size()).network;
		int next = first;
		while (answered.length() < num && next < first + list.size()) {
			Ad ad = list.get(next % list.size());
			next++;
			if (!ad.network.equals(network)) {
				continue;
			}
			JSONObject json = new JSONObject();
			json.put("ad_type", ad.type);
			json.put("content", ad.content);
			json.put("load_over", new JSONArray().put(trackingUrl("load", ad)));
			json.put("show_urls", new JSONArray().put(trackingUrl("show", ad)));
			json.put("click_urls", new JSONArray().put(trackingUrl("click", ad)));
			answered.put(json);
		}
		cursors.put(adSpaceCode, next % list.size());
		answer.put("network_code", network);
		// The SDK puts the time, in seconds, in place of $TS.
		answer.put("report_replacements", new JSONArray().put(new JSONObject().put("key", "$TS").put("type", 1)));
		return answer;
	}

	private String trackingUrl(String kind, Ad ad) {
		return server.address() + "/ad/track/" + kind + "?ad=" + ad.id + "&ts=$TS";
	}
}
