/*
 * Stand-in for the SDK server's endpoints of the SDK's core: the player's actions that earn
 * rewards (game/action/post) with the claiming of those rewards (game/reward/claim,
 * game/reward/finish), the ways of earning influence (user/influence/items) and the page
 * statistics (stats/page/track). Its state: reward campaigns a run or a test opens on a target
 * (campaign()), shown with the target to the players who have not earned them yet (shareReward(),
 * the topics' and collections' share_reward), the reward messages each player's first action on
 * such a target earns (put in the player's message box, Topics.addMessage, and marked claimed
 * there once claimed; a second claim is refused), the influence items
 * (influenceItems), the statistics received (tracks()) and the game's configuration that
 * game/config answers to the SDK's start (gameConfig: the community switched on, its chat, video,
 * rewards, topic categories, the apps content is shared to and the window closing at once, with
 * no ad first; the analytics keys, and the data-stats server, TaggingCollector, at this server's
 * address). The games registered here are known by their app key (games: app key to secret); a
 * reward's signature is made with the secret of the game whose app key the SDK's start sent
 * (game/config), as the SDK checks it.
 */
package standin;

import com.lanvotec.util.HashUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CoreEndpoints {

	public static final int NO_SUCH_MESSAGE = 160404;
	public static final int ALREADY_CLAIMED = 160409;

	private static CoreEndpoints current;

	/** The games registered, app key to secret: the game's own key and secret, from its resources. */
	public final Map<String, String> games = new HashMap<String, String>();
	/** The app key game/config was sent, whose game's secret the reward signatures are made with. */
	public String appKey;
	/** The influence items, as {"title", "content"} objects. */
	public final List<JSONObject> influenceItems = new ArrayList<JSONObject>();

	/** What game/config answers: the keys GameConfig.applyConfig reads. */
	public JSONObject gameConfig;

	private SdkServer server;
	private final Map<String, JSONArray> campaigns = new HashMap<String, JSONArray>();
	/** Who earned each campaign's reward ("type/target/user"). */
	private final List<String> earned = new ArrayList<String>();
	private final Map<String, JSONArray> messages = new LinkedHashMap<String, JSONArray>();
	/** The reward messages in the players' message boxes, and the ones claimed. */
	private final Map<String, JSONObject> inbox = new HashMap<String, JSONObject>();
	private final List<String> claimed = new ArrayList<String>();
	private final List<String> finished = new ArrayList<String>();
	private final List<Map<String, String>> tracks = new ArrayList<Map<String, String>>();
	private int lastMessageId = 5000;

	/**
	 * Adds the endpoints to the server; the returned object (also current()) holds their state.
	 */
	public static CoreEndpoints attach(SdkServer server) {
		final CoreEndpoints core = new CoreEndpoints();
		core.server = server;
		synchronized (CoreEndpoints.class) {
			current = core;
		}
		server.on("game/action/post", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return core.post(call.param("type"), call.param("target_id"), Accounts.userOf(call));
			}
		});
		server.on("game/reward/claim", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return core.claim(call.param("msg_id"));
			}
		});
		server.on("game/reward/finish", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				core.finish(call.param("msg_id"));
				return null;
			}
		});
		server.on("user/influence/items", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (core) {
					return new JSONObject().put("items", new JSONArray(core.influenceItems))
							.put("total", core.influenceItems.size());
				}
			}
		});
		server.on("stats/page/track", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (core) {
					core.tracks.add(new HashMap<String, String>(call.params));
				}
				return null;
			}
		});
		server.on("game/config", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (core) {
					core.appKey = call.param("app_key");
					return new JSONObject(core.gameConfig.toString());
				}
			}
		});
		core.games.put("battleship-android", "5f1c9e27b84d4a0c93e6d2a7b1f04c58");
		try {
			core.gameConfig = new JSONObject("{\"enabled\":\"on\",\"https_mode\":1,\"test_mode\":0,\"chat_switch\":1,"
				+ "\"app_info\":{\"app_type\":1,\"game_id\":1,\"app_name\":\"Battleship\"},"
				+ "\"switches\":{\"cp_icon\":\"on\",\"cp_moregame\":\"off\",\"cp_usergame\":\"on\",\"video\":\"on\"},"
				+ "\"ad_config\":{\"kt_close_ad_style\":2},\"function_switches\":{\"reward\":1,\"video_signature\":1,\"show_logo\":0},"
				+ "\"topic_config\":{\"category_list\":[{\"id\":1,\"name\":\"General\"},{\"id\":2,\"name\":\"Strategy\"},"
				+ "{\"id\":3,\"name\":\"Screenshots\"}]},"
				+ "\"report_types\":[{\"rtype\":\"spam\",\"name\":\"Spam\"},{\"rtype\":\"abuse\",\"name\":\"Abuse\"}],"
				+ "\"content_sharing_channels\":[{\"name\":\"twitter\",\"activities\":[\"com.twitter.composer.ComposerActivity\"],"
				+ "\"media\":\"url,text\"},{\"name\":\"facebook\",\"media\":\"url\",\"check_result\":true,"
				+ "\"activities\":[\"com.facebook.composer.shareintent.ImplicitShareIntentHandler\"]}],"
				+ "\"thirdparty_keys\":{\"analytics_elmetia\":\"elmetia-analytics\",\"analytics_game\":\"game-analytics\"}}");
			core.gameConfig.put("data_stats", new JSONObject().put("url", server.address() + "/datastats").put("app_id", "stats-app"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return core;
	}

	public static synchronized CoreEndpoints current() {
		return current;
	}

	/**
	 * Opens a reward campaign on a target (type 0 topic, 1 collection): each player's first action
	 * on it earns these items, each {"type_id", "value"} with the "name" and "icon" shown.
	 */
	public synchronized void campaign(int type, String targetId, JSONArray items) {
		campaigns.put(type + "/" + targetId, items);
	}

	/**
	 * The campaign on a target as a player sees it (a ShareReward: "contents", "duration" in
	 * seconds), or null when there is none or the player earned it.
	 */
	public synchronized JSONObject shareReward(int type, String targetId, String user) throws Exception {
		JSONArray items = campaigns.get(type + "/" + targetId);
		if (items == null || earned.contains(type + "/" + targetId + "/" + user)) {
			return null;
		}
		return new JSONObject().put("contents", items).put("duration", 24 * 3600);
	}

	public synchronized List<Map<String, String>> tracks() {
		return new ArrayList<Map<String, String>>(tracks);
	}

	public synchronized List<String> finished() {
		return new ArrayList<String>(finished);
	}

	private JSONObject post(String type, String targetId, String user) throws Exception {
		JSONArray items;
		synchronized (this) {
			items = campaigns.get(type + "/" + targetId);
			String key = type + "/" + targetId + "/" + user;
			if (items == null || earned.contains(key)) {
				return new JSONObject().put("has_reward", 0);
			}
			earned.add(key);
		}
		// The message box is Topics', locked apart from this.
		JSONObject message = new JSONObject().put("type", "reward").put("title", "Share reward").put("content", describe(items));
		String msgId = user == null ? null : Topics.of(server).addMessage(user, message);
		synchronized (this) {
			if (msgId == null) {
				msgId = String.valueOf(++lastMessageId);
			}
			messages.put(msgId, items);
			inbox.put(msgId, message);
		}
		return new JSONObject().put("has_reward", 1).put("reward", new JSONObject().put("msg_id", msgId).put("contents", items));
	}

	private JSONObject claim(String msgId) throws Exception {
		JSONArray items;
		JSONObject message;
		String secret;
		synchronized (this) {
			secret = games.get(appKey);
			items = messages.get(msgId);
			if (items == null) {
				throw new SdkServer.Failure(NO_SUCH_MESSAGE, "no such reward message");
			}
			if (claimed.contains(msgId)) {
				throw new SdkServer.Failure(ALREADY_CLAIMED, "reward already claimed");
			}
			claimed.add(msgId);
			message = inbox.get(msgId);
		}
		Topics topics = Topics.of(server);
		synchronized (topics) {
			message.put("status", "2");
		}
		StringBuilder params = new StringBuilder();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			params.append(i == 0 ? "" : "%26").append(item.optString("type_id")).append("%3D").append(item.optString("value"));
		}
		return new JSONObject().put("msg_id", msgId).put("rewards", items)
				.put("signature", HashUtil.hash(secret + msgId + params));
	}

	/** The items as the message tells them: "Gold x5, Gems x2". */
	private static String describe(JSONArray items) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			text.append(i == 0 ? "" : ", ").append(item.optString("name")).append(" x").append(item.optInt("value"));
		}
		return text.toString();
	}

	private synchronized void finish(String msgId) {
		if (!messages.containsKey(msgId)) {
			throw new SdkServer.Failure(NO_SUCH_MESSAGE, "no such reward message");
		}
		finished.add(msgId);
	}
}
