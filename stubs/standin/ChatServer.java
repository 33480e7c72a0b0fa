/*
 * Stand-in for the chat part of the SDK's game server: the chat socket (a WebSocket server on
 * 127.0.0.1, on a free port) and the chat HTTP endpoints, which attach() adds to an SdkServer.
 * It keeps its state in memory: who is logged in on which connection, each user's undelivered
 * messages, block lists and reports.
 *
 * The socket speaks JSON objects with a "cmd": "login" (uid, token) is answered "login_ret" and
 * followed by the user's undelivered messages; "msg" (to_uid, type, msg, r) is answered
 * "msg_ret" (mid, time, r; or code 1 with msg_code 805 when the receiver blocked the sender, 401
 * when the receiver's profile takes messages from mutual followers only, chat_permissions 1, and
 * the two do not follow each other) and
 * delivered as "msg_rec" (mid, from_uid, uid, type, msg, time) to the receiver when online, else
 * on the receiver's next login; "v2_msg_rec" (mid) acknowledges a delivery, which is then not
 * sent again. HTTP endpoints act for the user whose token logged in on the socket.
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

public class ChatServer extends WebSocketServer {
	private final CountDownLatch started = new CountDownLatch(1);
	private final Map<WebSocket, String> online = new HashMap<WebSocket, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, List<JSONObject>> undelivered = new HashMap<String, List<JSONObject>>();
	private final Map<String, LinkedHashSet<String>> blocked = new HashMap<String, LinkedHashSet<String>>();
	private final Map<String, Long> blockTimes = new HashMap<String, Long>();
	private final List<byte[]> images = new ArrayList<byte[]>();
	/**
	 * Reports received (msg_id, rtype, contents), in order.
	 */
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	private long lastMid;

	/**
	 * Starts the chat socket and adds the chat endpoints to the server.
	 */
	public static ChatServer attach(final SdkServer server) {
		final ChatServer chat = new ChatServer();
		chat.setDaemon(true);
		chat.setReuseAddr(true);
		chat.start();
		try {
			if (!chat.started.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("chat socket did not start");
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		server.on("chat/ws/", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				JSONObject config = new JSONObject();
				config.put("close_wait_secs", 300);
				config.put("ping_interval", 10);
				config.put("encrypt_message", 0);
				return new JSONObject().put("ws", chat.address()).put("config", config);
			}
		});
		server.on("chat/user/blist", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return chat.blockList(chat.userOf(call));
			}
		});
		server.on("chat/user/blist/modify", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				String uid = chat.userOf(call);
				synchronized (chat) {
					LinkedHashSet<String> list = chat.blockedBy(uid);
					if (call.param("add_uids") != null) {
						for (String id : call.param("add_uids").split(",")) {
							list.add(id);
						}
					}
					if (call.param("rm_uids") != null) {
						for (String id : call.param("rm_uids").split(",")) {
							list.remove(id);
						}
					}
					chat.blockTimes.put(uid, System.currentTimeMillis() / 1000);
				}
				return chat.blockList(uid);
			}
		});
		server.on("chat/upload_img/", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				byte[] data = call.files.get("images0");
				BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
				if (image == null) {
					throw new SdkServer.Failure(1, "no image");
				}
				int n;
				synchronized (chat) {
					chat.images.add(data);
					n = chat.images.size();
				}
				return new JSONObject().put("url", server.keep("chat/img/" + n + ".jpg", data))
						.put("width", image.getWidth()).put("height", image.getHeight());
			}
		});
		server.on("chat/report/create", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (chat) {
					chat.reports.add(new HashMap<String, String>(call.params));
				}
				return new JSONObject();
			}
		});
		return chat;
	}

	private ChatServer() {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
	}

	public String address() {
		return "ws://127.0.0.1:" + getPort();
	}

	public void shutdown() {
		try {
			stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized String userOf(SdkServer.Call call) {
		String uid = tokens.get(call.param("token"));
		if (uid == null) {
			throw new SdkServer.Failure(401, "unknown token");
		}
		return uid;
	}

	private LinkedHashSet<String> blockedBy(String uid) {
		LinkedHashSet<String> list = blocked.get(uid);
		if (list == null) {
			list = new LinkedHashSet<String>();
			blocked.put(uid, list);
		}
		return list;
	}

	private synchronized JSONObject blockList(String uid) throws Exception {
		StringBuilder uids = new StringBuilder();
		for (String id : blockedBy(uid)) {
			uids.append(uids.length() > 0 ? "," : "").append(id);
		}
		Long time = blockTimes.get(uid);
		return new JSONObject().put("uids", uids.toString()).put("blist_time", time == null ? 0 : time);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
		online.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}

	@Override
	public synchronized void onMessage(WebSocket conn, String message) {
		try {
			JSONObject in = new JSONObject(message);
			String cmd = in.optString("cmd");
			String uid = online.get(conn);
			if ("login".equals(cmd)) {
				uid = in.optString("uid");
				String token = in.optString("token");
				if (uid.length() == 0 || token.length() == 0) {
					conn.send(new JSONObject().put("cmd", "login_ret").put("code", 1).put("err", "uid and token needed").toString());
					return;
				}
				online.put(conn, uid);
				tokens.put(token, uid);
				conn.send(new JSONObject().put("cmd", "login_ret").put("code", 0).toString());
				List<JSONObject> waiting = undelivered.get(uid);
				if (waiting != null) {
					for (JSONObject rec : waiting) {
						conn.send(rec.toString());
					}
				}
			} else if ("logout".equals(cmd)) {
				online.remove(conn);
			} else if ("msg".equals(cmd)) {
				JSONObject ret = new JSONObject().put("cmd", "msg_ret").put("r", in.opt("r"));
				String to = in.optString("to_uid");
				if (uid == null) {
					ret.put("code", 1).put("err", "not logged in");
				} else if (blockedBy(to).contains(uid)) {
					ret.put("code", 1).put("msg_code", 805).put("err", "blocked");
				} else if (mutualOnly(to, uid)) {
					ret.put("code", 1).put("msg_code", 401).put("err", "mutual followers only");
				} else {
					JSONObject rec = new JSONObject().put("cmd", "msg_rec").put("mid", String.valueOf(++lastMid))
							.put("from_uid", uid).put("uid", to).put("type", in.optInt("type"))
							.put("msg", in.optString("msg")).put("time", System.currentTimeMillis());
					List<JSONObject> waiting = undelivered.get(to);
					if (waiting == null) {
						waiting = new ArrayList<JSONObject>();
						undelivered.put(to, waiting);
					}
					waiting.add(rec);
					ret.put("code", 0).put("mid", rec.get("mid")).put("time", rec.get("time"));
					for (Map.Entry<WebSocket, String> user : online.entrySet()) {
						if (to.equals(user.getValue())) {
							user.getKey().send(rec.toString());
						}
					}
				}
				conn.send(ret.toString());
			} else if ("v2_msg_rec".equals(cmd) && uid != null) {
				List<JSONObject> waiting = undelivered.get(uid);
				if (waiting != null) {
					for (Iterator<JSONObject> it = waiting.iterator(); it.hasNext();) {
						if (it.next().optString("mid").equals(in.optString("mid"))) {
							it.remove();
						}
					}
				}
			}
		} catch (Exception e) {
			conn.send("{\"code\":500,\"err\":\"" + e.getClass().getSimpleName() + "\"}");
		}
	}

	/**
	 * Whether the receiver takes messages from mutual followers only (its profile's
	 * chat_permissions 1) and the sender is not one.
	 */
	private static boolean mutualOnly(String to, String from) throws Exception {
		JSONObject receiver = Accounts.user(to);
		return receiver != null && receiver.optInt("chat_permissions") == 1
				&& !(Accounts.follows(to).contains(from) && Accounts.follows(from).contains(to));
	}
}
