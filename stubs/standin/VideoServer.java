/*
 * Stand-in for the video part of the SDK's game server and for the video storage it hands
 * uploads to. game/video/create/qiniu makes a video record and answers its id with an upload token
 * and key; video/upload takes the file for a token and key it issued and answers the file's hash;
 * game/video/confirm records the outcome the SDK reports (1 uploaded, 0 interrupted, -1 failed),
 * and accepts an upload only with the hash and key of the file it received; a video confirmed
 * uploaded becomes its uploader's video topic (Topics.addVideo). topic/play counts a play of a
 * video topic.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class VideoServer {
	/**
	 * A video the server knows: its upload token and key, the file once uploaded, and the outcome
	 * confirmed (null until then).
	 */
	public static class Video {
		public int id;
		public String token;
		public String key;
		public byte[] file;
		public String hash;
		public Integer confirmed;
		/** The uploader, and the video topic once confirmed. */
		public String user;
		public long topicId;
		public final Map<String, String> params = new HashMap<String, String>();
	}

	public final Map<Integer, Video> videos = new HashMap<Integer, Video>();

	/**
	 * Adds the video endpoints to the server.
	 */
	public static VideoServer install(final SdkServer server) {
		final VideoServer store = new VideoServer();
		server.on("game/video/create/qiniu", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Video video = store.create(call.params);
				video.user = Accounts.userOf(call);
				JSONObject source = new JSONObject().put("token", video.token).put("key", video.key);
				// Besides video_id and source_data, the SDK's Video reads the answer's videoId and
				// urls too.
				return new JSONObject().put("video_id", video.id).put("videoId", video.id)
						.put("source_data", source).put("urls", new JSONArray());
			}
		});
		server.on("video/upload", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				byte[] file = call.files.get("file");
				if (file == null) {
					throw new SdkServer.Failure(400, "no file");
				}
				Video video = store.upload(call.param("token"), call.param("key"), file);
				return new JSONObject().put("hash", video.hash).put("key", video.key).put("fsize", file.length);
			}
		});
		server.on("game/video/confirm", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Video video = store.confirm(call.params);
				if (video.confirmed == 1 && video.topicId == 0) {
					video.topicId = Topics.of(server).addVideo(video.user, video.params, video.file);
				}
				return new JSONObject();
			}
		});
		server.on("topic/play", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Topics.of(server).play(Long.parseLong(call.param("topic_id")));
				return new JSONObject();
			}
		});
		return store;
	}

	private synchronized Video create(Map<String, String> params) throws Exception {
		if (params.get("duration") == null || params.get("length") == null) {
			throw new SdkServer.Failure(400, "duration and length are needed");
		}
		Video video = new Video();
		video.id = videos.size() + 1;
		video.key = "videos/" + video.id;
		String policy = new JSONObject().put("scope", "videos:" + video.key)
				.put("deadline", System.currentTimeMillis() / 1000 + 3600).toString();
		// The token here is a fixed prefix, then the policy's hex SHA-1, then the policy in
		// URL-safe Base64. A Qiniu upload token instead starts with the access key, followed by a
		// URL-safe Base64 HMAC-SHA1 of the encoded policy under the secret key, and then the
		// encoded policy.
		video.token = "standin:" + sha1(policy.getBytes("UTF-8")) + ":"
				+ Base64.getUrlEncoder().encodeToString(policy.getBytes("UTF-8"));
		video.params.putAll(params);
		videos.put(video.id, video);
		return video;
	}

	private synchronized Video upload(String token, String key, byte[] file) throws Exception {
		for (Video video : videos.values()) {
			if (video.token.equals(token)) {
				if (!video.key.equals(key)) {
					throw new SdkServer.Failure(403, "key not allowed by token");
				}
				video.file = file;
				// The hash answered is the file's plain hex SHA-1. Qiniu's etag is instead
				// URL-safe Base64 of a prefix byte and a SHA-1 built from the file's 4 MB blocks.
				video.hash = sha1(file);
				return video;
			}
		}
		throw new SdkServer.Failure(401, "bad token");
	}

	private synchronized Video confirm(Map<String, String> params) throws Exception {
		Video video;
		try {
			video = videos.get(Integer.parseInt(params.get("video_id")));
		} catch (NumberFormatException e) {
			video = null;
		}
		if (video == null) {
			throw new SdkServer.Failure(404, "no such video");
		}
		int confirm = Integer.parseInt(params.get("confirm"));
		if (confirm == 1 && (video.file == null || !video.hash.equals(params.get("hash"))
				|| !video.key.equals(params.get("key")))) {
			throw new SdkServer.Failure(400, "file not uploaded");
		}
		video.confirmed = confirm;
		return video;
	}

	private static String sha1(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
