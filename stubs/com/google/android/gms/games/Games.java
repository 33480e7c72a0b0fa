/*
 * Stand-in for Google Play services (Play Games leaderboards). The leaderboards keep the scores they
 * are sent; showing one is an intent that names it.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class Games {

	public static final LeaderboardsClient Leaderboards = new LeaderboardsClient();

	public static final class LeaderboardsClient {
		public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
		public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

		private final List<String> submitted = new ArrayList<String>();

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
		}

		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			if (client.isConnected()) {
				submitted.add(leaderboardId + ":" + score);
			}
		}

		/** Each score sent, as "leaderboardId:score". */
		public List<String> getSubmittedScores() {
			return submitted;
		}
	}
}
