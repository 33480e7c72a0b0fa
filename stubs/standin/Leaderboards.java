/*
 * Stand-in for the leaderboards of the SDK's game server (leaderboard/*, which the game calls
 * through LeaderboardApi). A logged-in player submits a score to a board (leaderboard/score/submit:
 * "scores", a number, and its "score_tag"); a board keeps each player's best score. The game's
 * board (leaderboard/users/list) ranks every player with a score, the best first; the friends'
 * board (leaderboard/friends/list) ranks the player and the players it follows. A board has one
 * period here, so the last period's boards (.../list/last) answer the same standings.
 *
 * Answers are read by pagination.LeaderboardPagination: the board's id, the page's entries under
 * the key "" (the key its callers give), "total", "next_cursor" (0 after the last page) and the
 * calling player's standing (my_rank 0 without a score); an entry as model.LeaderboardEntry reads
 * it. "cursor" and "count" give an offset and a page size, "pageindex" and "pagesize" a page;
 * a submitted score is answered with the player's standing.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {
	/** A player's best score on a board: the number, as sent and as a value, and its tag. */
	static class Score {
		String user;
		String text;
		long value;
		String tag;
	}

	/** The boards by id, each player's best score by its id. */
	private final Map<String, Map<String, Score>> boards = new HashMap<String, Map<String, Score>>();

	public static Leaderboards attach(SdkServer server) {
		final Leaderboards boards = new Leaderboards();
		server.on("leaderboard/score/submit", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return boards.submit(call);
			}
		});
		for (String path : new String[] { "leaderboard/users/list", "leaderboard/users/list/last" }) {
			server.on(path, new SdkServer.Endpoint() {
				@Override
				public JSONObject answer(SdkServer.Call call) throws Exception {
					return boards.board(call, false);
				}
			});
		}
		for (String path : new String[] { "leaderboard/friends/list", "leaderboard/friends/list/last" }) {
			server.on(path, new SdkServer.Endpoint() {
				@Override
				public JSONObject answer(SdkServer.Call call) throws Exception {
					return boards.board(call, true);
				}
			});
		}
		return boards;
	}

	private synchronized JSONObject submit(SdkServer.Call call) throws Exception {
		String user = player(call);
		long value;
		try {
			value = Long.parseLong(call.param("scores"));
		} catch (NumberFormatException e) {
			throw new SdkServer.Failure(400, "the score is not a number");
		}
		Map<String, Score> board = boards.get(call.param("leaderboard_id"));
		if (board == null) {
			board = new LinkedHashMap<String, Score>();
			boards.put(call.param("leaderboard_id"), board);
		}
		Score best = board.get(user);
		if (best == null || value > best.value) {
			best = new Score();
			best.user = user;
			best.text = call.param("scores");
			best.value = value;
			best.tag = call.param("score_tag") == null ? "" : call.param("score_tag");
			board.put(user, best);
		}
		return board(call, false);
	}

	/**
	 * A page of the board (of the player and the players it follows for friends), with the
	 * calling player's standing.
	 */
	private synchronized JSONObject board(SdkServer.Call call, boolean friends) throws Exception {
		String id = call.param("leaderboard_id");
		String self = Accounts.userOf(call);
		if (friends && self == null) {
			throw new SdkServer.Failure(Accounts.NOT_LOGGED_IN, "not logged in");
		}
		List<String> follows = friends ? Accounts.follows(self) : null;
		List<Score> ranked = new ArrayList<Score>();
		Map<String, Score> board = boards.get(id);
		for (Score score : board == null ? new ArrayList<Score>() : board.values()) {
			if (!friends || score.user.equals(self) || follows.contains(score.user)) {
				ranked.add(score);
			}
		}
		Collections.sort(ranked, new Comparator<Score>() {
			public int compare(Score a, Score b) {
				return Long.compare(b.value, a.value);
			}
		});
		int count = 0, offset = 0;
		if (call.param("pagesize") != null) {
			count = Integer.parseInt(call.param("pagesize"));
			offset = Integer.parseInt(call.param("pageindex")) * count;
		} else if (call.param("count") != null) {
			count = Integer.parseInt(call.param("count"));
			offset = Integer.parseInt(call.param("cursor"));
		}
		JSONObject answer = new JSONObject().put("leaderboard_id", id).put("leaderboard_name", id)
				.put("total", ranked.size()).put("my_rank", 0);
		JSONArray entries = new JSONArray();
		for (int i = 0; i < ranked.size(); i++) {
			Score score = ranked.get(i);
			if (i >= offset && i < offset + count) {
				JSONObject user = Accounts.user(score.user);
				entries.put(new JSONObject().put("user_id", score.user).put("nick_name", user.optString("nickname"))
						.put("head_url", user.optString("head_url")).put("login_user_id", user.optString("login_user_id"))
						.put("gender", user.optInt("gender")).put("city", user.optString("city"))
						.put(friends ? "friend_rank" : "rank", String.valueOf(i + 1)).put("score", score.text)
						.put("score_tag", score.tag).put("origin_score", score.value)
						.put("is_friend", friends && !score.user.equals(self) ? 1 : 0));
			}
			if (score.user.equals(self)) {
				answer.put("my_rank", i + 1).put("my_score", score.text).put("my_score_tag", score.tag)
						.put("my_origin_score", score.value);
			}
		}
		return answer.put("", entries).put("next_cursor", offset + count < ranked.size() ? offset + count : 0);
	}

	private static String player(SdkServer.Call call) {
		String user = Accounts.userOf(call);
		if (user == null) {
			throw new SdkServer.Failure(Accounts.NOT_LOGGED_IN, "not logged in");
		}
		return user;
	}
}
