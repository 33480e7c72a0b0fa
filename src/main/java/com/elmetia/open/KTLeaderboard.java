/*
 * Groups the callbacks of the leaderboard requests as nested interfaces, each taking a success
 * flag and a KTError. The three board queries share one shape: the board's id and one page as a
 * KTLeaderboardPaginator.
 */
package com.elmetia.open;

/**
 * The leaderboard API's listeners; the requests that call them are in leaderboard.LeaderboardApi.
 */
public class KTLeaderboard {

	public interface OnGetLeaderboardListener {
		void onGetLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
	}

	public interface OnGetFriendsLeaderboardListener {
		void onGetFriendsLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
	}

	public interface OnGetGameLeaderboardListener {
		void onGetGameLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
	}

	/**
	 * The reported score and its tag are passed back along with the result.
	 */
	public interface OnReportScoreListener {
		void onReportScoreResult(boolean success, String leaderboardId, long score, String scoreTag, KTError error);
	}
}
