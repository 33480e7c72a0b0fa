/*
 * Stand-in for the friends part of the SDK's game server (every friendlist/* path) and for its
 * lists of the game's players (game/user/list, game/user/popularlist). attach() adds the endpoints
 * to an SdkServer. It keeps in memory the friend requests (from one user to another, until the
 * other accepts or denies them) and the friendships they made; an accepted request makes both
 * users friends. The users are the accounts stand-in's, answered as it shows them (Accounts.user);
 * friends' activity is the topics and replies the friends posted (Topics.activities). A call
 * acts for the user whose token it carries; without one it answers code 11101.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Friends {
	public static final int NO_SUCH_REQUEST = 170404;

	/** A friend request: who sent it to whom, and when (seconds). */
	static class Request {
		String id;
		String from;
		String to;
		long time;
	}

	private final SdkServer server;
	private final Map<String, Request> requests = new LinkedHashMap<String, Request>();
	private final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	private int lastId;

	private Friends(SdkServer server) {
		this.server = server;
	}

	private static final Map<SdkServer, Friends> installed = Collections.synchronizedMap(new WeakHashMap<SdkServer, Friends>());

	public static Friends attach(SdkServer server) {
		Friends friends = new Friends(server);
		installed.put(server, friends);
		friends.install();
		return friends;
	}

	/** The stand-in attached to a server. */
	public static Friends of(SdkServer server) {
		return installed.get(server);
	}

	/** The ids of a user's friends, in the order they became friends. */
	public synchronized List<String> friends(String userId) {
		return new ArrayList<String>(friendsOf(userId));
	}

	/** The ids of the users with an open request to the user, oldest first. */
	public synchronized List<String> requestsTo(String userId) {
		List<String> list = new ArrayList<String>();
		for (Request request : requests.values()) {
			if (request.to.equals(userId)) {
				list.add(request.from);
			}
		}
		return list;
	}

	private interface Action {
		JSONObject answer(SdkServer.Call call, String user) throws Exception;
	}

	/**
	 * Every endpoint runs under the stand-in's lock, for the calling user.
	 */
	private void on(String path, final Action action) {
		server.on(path, new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				String user = Accounts.userOf(call);
				if (user == null) {
					throw new SdkServer.Failure(Accounts.NOT_LOGGED_IN, "UnauthorizeError,please login");
				}
				synchronized (Friends.this) {
					return action.answer(call, user);
				}
			}
		});
	}

	private void install() {
		on("friendlist/friendships/request", new Action() {
			public JSONObject answer(SdkServer.Call call, String user) throws Exception {
				// Each new request to a user who is not the caller, a friend or already asked.
				int sent = 0;
				for (String to : call.param("target_user_id").split(",")) {
					if (Accounts.user(to) != null && !to.equals(user) && !friendsOf(user).contains(to)
							&& !asked(user).contains(to)) {
						Request request = new Request();
						request.id = String.valueOf(++lastId);
						request.from = user;
						request.to = to;
						request.time = System.currentTimeMillis() / 1000;
						requests.put(request.id, request);
						sent++;
					}
				}
				return new JSONObject().put("success_count", sent);
			}
		});
		on("friendlist/friendship_requests/list", new Action() {
			public JSONObject answer(SdkServer.Call call, String user) throws Exception {
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (Request request : requests.values()) {
					if (request.to.equals(user)) {
						list.add(0, new JSONObject().put("request_id", request.id).put("user", Accounts.user(request.from))
								.put("time", request.time).put("create_at", String.valueOf(request.time)));
					}
				}
				return page(list, "requests", call);
			}
		});
		on("friendlist/friendships/accept", new Action() {
			public JSONObject answer(SdkServer.Call call, String user) throws Exception {
				Request request = request(call, user);
				requests.remove(request.id);
				friendsOf(user).add(request.from);
				friendsOf(request.from).add(user);
				return new JSONObject().put("request_id", request.id).put("target_user_id", request.from)
						.put("target_chat_active", 1);
			}
		});
		on("friendlist/friendships/deny", new Action() {
			public JSONObject answer(SdkServer.Call call, String user) throws Exception {
				requests.remove(request(call, user).id);
				return new JSONObject().put("actions", new JSONArray());
			}
		});
		on("friendlist/friendships/denyall", new Action() {
			public JSONObject answer(SdkServer.Call call, String user) throws Exception {
				for (Iterator<Request> i = requests.values().iterator(); i.hasNext();) {
					if (i.next().to.equals(user)) {
						i.remove();
					}
				}
				return new JSONObject().put("actions", new JSONArray());
			}
		});
		on("friendlist/friends/list_by", new Action() {
			public JSONObject answer(SdkServer.Call call, String user) throws Exception {
				return page(users(friendsOf(user)), "users", call);
			}
		});
		on("friendlist/user/specify", new Action() {
			public JSONObject answer(SdkServer.Call call, String user) throws Exception {
				// The players the caller may ask: not the caller, its friends or those it asked.
				List<String> ids = Accounts.userIds();
				ids.remove(user);
				ids.removeAll(friendsOf(user));
				ids.removeAll(asked(user));
				return page(users(ids), "users", call);
			}
		});
		on("friendlist/user/search", new Action() {
			public JSONObject answer(SdkServer.Call call, String user) throws Exception {
				// Players whose nickname or username holds the keyword, other than the caller and
				// its friends; the cursor is a page index.
				String keyword = call.param("keyword").toLowerCase();
				List<String> ids = new ArrayList<String>();
				for (String id : Accounts.userIds()) {
					JSONObject json = Accounts.user(id);
					if (!id.equals(user) && !friendsOf(user).contains(id) && keyword.length() > 0
							&& (json.optString("nickname").toLowerCase().contains(keyword)
									|| json.optString("username").toLowerCase().contains(keyword))) {
						ids.add(id);
					}
				}
				return page(users(ids), "users", call);
			}
		});
		on("friendlist/action/list", new Action() {
			public JSONObject answer(SdkServer.Call call, String user) throws Exception {
				// The cursor is an offset.
				List<JSONObject> list = Topics.of(server).activities(friendsOf(user), user);
				int from = Math.min(list.size(), Integer.parseInt(call.param("cursor")));
				int to = Math.min(list.size(), from + Integer.parseInt(call.param("count")));
				return new JSONObject().put("actions", new JSONArray(list.subList(from, to))).put("total", list.size())
						.put("next_cursor", to).put("ended", to >= list.size() ? 1 : 0);
			}
		});
		server.on("game/user/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// Every player, in the order registered, a page (pageindex, pagesize) at a time.
				List<JSONObject> list = users(Accounts.userIds());
				int size = Integer.parseInt(call.param("pagesize"));
				int from = Math.min(list.size(), Integer.parseInt(call.param("pageindex")) * size);
				int to = Math.min(list.size(), from + size);
				return new JSONObject().put("users", new JSONArray(list.subList(from, to))).put("total", list.size())
						.put("ended", to >= list.size() ? 1 : 0);
			}
		});
		server.on("game/user/popularlist", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// Every player, the most followed first.
				List<JSONObject> list = users(Accounts.userIds());
				Collections.sort(list, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return b.optInt("follower_count") - a.optInt("follower_count");
					}
				});
				return new JSONObject().put("users", new JSONArray(list)).put("total", list.size()).put("ended", 1);
			}
		});
	}

	private Set<String> friendsOf(String user) {
		Set<String> set = friends.get(user);
		if (set == null) {
			set = new LinkedHashSet<String>();
			friends.put(user, set);
		}
		return set;
	}

	/** The users the user has sent a request that is still open. */
	private Set<String> asked(String user) {
		Set<String> set = new LinkedHashSet<String>();
		for (Request request : requests.values()) {
			if (request.from.equals(user)) {
				set.add(request.to);
			}
		}
		return set;
	}

	/** An open request sent to the user. */
	private Request request(SdkServer.Call call, String user) {
		Request request = requests.get(call.param("request_id"));
		if (request == null || !request.to.equals(user)) {
			throw new SdkServer.Failure(NO_SUCH_REQUEST, "no such friend request");
		}
		return request;
	}

	private static List<JSONObject> users(java.util.Collection<String> ids) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String id : ids) {
			list.add(Accounts.user(id));
		}
		return list;
	}

	/**
	 * One page of a list ("cursor" a page index, "count" its size, all when empty).
	 */
	private static JSONObject page(List<JSONObject> list, String key, SdkServer.Call call) throws Exception {
		String count = call.param("count");
		int size = count == null || count.length() == 0 ? list.size() : Integer.parseInt(count);
		String cursor = call.param("cursor");
		int from = Math.min(list.size(), cursor == null || cursor.length() == 0 ? 0 : Integer.parseInt(cursor) * size);
		int to = Math.min(list.size(), from + size);
		return new JSONObject().put(key, new JSONArray(list.subList(from, to))).put("total", list.size())
				.put("next_cursor", to).put("ended", to >= list.size() ? 1 : 0);
	}
}
