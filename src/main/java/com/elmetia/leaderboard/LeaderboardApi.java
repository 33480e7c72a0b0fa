/*
 * Static entry points that fetch leaderboard pages and submit scores by handing a callback to the
 * matching LeaderboardRequests query, then passing the network result on to the caller's listener.
 * Each fetch first calls Analytics.reportFirstLaunch. reportScore instead reports only after a
 * successful submit. On success the response's LeaderboardPagination is turned into a paginator
 * with toPaginator and passed with a null error. On failure the paginator is null and the failure
 * object is passed as a KTError. A null listener does not stop the request; the result is simply
 * dropped.
 */
package com.elmetia.leaderboard;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.leaderboard.request.LeaderboardRequests;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.pagination.LeaderboardPagination;
import com.elmetia.support.ToastUtil;

/**
 * <p/>
 * Class wrapper for leaderboard net requests
 */
public class LeaderboardApi {

    /**
     * Fetches one page of the general users leaderboard. pageIndex and pageSize are sent as the
     * cursor and count parameters, and no type filter is applied.
     */
    public static void getLeaderboard(final String leaderboardId, int pageIndex, int pageSize, final KTLeaderboard.OnGetLeaderboardListener listener) {
        Analytics.reportFirstLaunch(AppContext.getContext());
        // The user id is sent only for a logged-in user, so an anonymous caller gets the
        // leaderboard without a user_id parameter.
        String userId = null;
        if (LoginManager.isLoggedIn())
            userId = LoginManager.getLoginUser().userId;
        LeaderboardRequests.queryUserLeaderboard(userId, leaderboardId, null, pageIndex, pageSize, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (success) {
                    if (listener != null) {
                        // queryUserLeaderboard registers a LeaderboardPagination as the request's
                        // success object, which is the type this cast expects.
                        LeaderboardPagination page = (LeaderboardPagination) successObj;
                        listener.onGetLeaderboardResult(success, leaderboardId, page.toPaginator(), null);
                    }
                } else {
                    if (listener != null) {
                        // The failure object is handed on as a KTError, and the paginator is
                        // always null on this branch.
                        listener.onGetLeaderboardResult(success, leaderboardId, null, (KTError) failureObj);
                    }
                }
            }
        });
    }

    /**
     * Fetches friends' entries from the friends "last" endpoint, with cursor and count passed on
     * as integers.
     */
    public static void getFriendsLeaderboard(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
        // With the friends feature turned off, a non-null listener receives an unsupported-feature
        // error at once, and no request or analytics call is made.
        if (!AppConfig.friendsEnabled && listener != null) {
            listener.onGetFriendsLeaderboardResult(false, leaderboardId, null, ToastUtil.unsupportedFeatureError());
            return;
        }
        Analytics.reportFirstLaunch(AppContext.getContext());
        LeaderboardRequests.queryFriendsLeaderboard(leaderboardId, cursor, count, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (success) {
                    if (listener != null) {
                        LeaderboardPagination page = (LeaderboardPagination) successObj;
                        listener.onGetFriendsLeaderboardResult(success, leaderboardId, page.toPaginator(), null);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetFriendsLeaderboardResult(success, leaderboardId, null, (KTError) failureObj);
                    }
                }
            }
        });
    }

    /**
     * Legacy fetch that sends pageIndex and pageSize under the pageindex and pagesize names to the
     * users "last" endpoint, and reports through the game leaderboard listener.
     */
    @Deprecated
    public static void getGameLeaderboard(final String leaderboardId, int pageIndex, int pageSize, final KTLeaderboard.OnGetGameLeaderboardListener listener) {
        Analytics.reportFirstLaunch(AppContext.getContext());
        // The user id is computed inline and is null when nobody is logged in. The legacy query
        // adds it as a parameter either way.
        LeaderboardRequests.queryUserLeaderboardLegacy(LoginManager.isLoggedIn() ? LoginManager.getLoginUser().userId : null, leaderboardId, pageIndex, pageSize, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (success) {
                    if (listener != null) {
                        LeaderboardPagination page = (LeaderboardPagination) successObj;
                        listener.onGetGameLeaderboardResult(success, leaderboardId, page.toPaginator(), null);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetGameLeaderboardResult(success, leaderboardId, null, (KTError) failureObj);
                    }
                }
            }
        });
    }


    /**
     * Same contract and listener type as getLeaderboard, but it queries the users "last" endpoint.
     * The query itself adds the user id for a logged-in user.
     */
    public static void getLeaderboardLast(final String leaderboardId, int pageIndex, int pageSize, final KTLeaderboard.OnGetLeaderboardListener listener) {
        Analytics.reportFirstLaunch(AppContext.getContext());
        LeaderboardRequests.queryLastUsersLeaderboard(leaderboardId, pageIndex, pageSize, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (success) {
                    if (listener != null) {
                        LeaderboardPagination page = (LeaderboardPagination) successObj;
                        listener.onGetLeaderboardResult(success, leaderboardId, page.toPaginator(), null);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetLeaderboardResult(success, leaderboardId, null, (KTError) failureObj);
                    }
                }
            }
        });
    }


    /**
     * Paged friends fetch whose integer cursor and count are turned into strings. For example,
     * cursor 20 and count 10 are sent as "20" and "10" to the friends list endpoint, with no type.
     */
    public static void getFriendsLeaderboardPage(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
        // Same feature gate as getFriendsLeaderboard: a non-null listener gets the
        // unsupported-feature error and nothing is sent.
        if (!AppConfig.friendsEnabled && listener != null) {
            listener.onGetFriendsLeaderboardResult(false, leaderboardId, null, ToastUtil.unsupportedFeatureError());
            return;
        }
        Analytics.reportFirstLaunch(AppContext.getContext());
        LeaderboardRequests.queryFriendsLeaderboardPaged(leaderboardId, null, String.valueOf(cursor), String.valueOf(count), new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (success) {
                    if (listener != null) {
                        LeaderboardPagination page = (LeaderboardPagination) successObj;
                        KTLeaderboardPaginator paginator = page.toPaginator();
                        listener.onGetFriendsLeaderboardResult(success, leaderboardId, paginator, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetFriendsLeaderboardResult(success, leaderboardId, null, (KTError) failureObj);
                    }
                }
            }
        });
    }

    /**
     * Paged users fetch that converts cursor and count to strings. queryUsersLeaderboardPaged
     * sends them under the pageindex and pagesize names, not cursor and count.
     */
    public static void getGameLeaderboardPage(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetGameLeaderboardListener listener) {
        Analytics.reportFirstLaunch(AppContext.getContext());
        LeaderboardRequests.queryUsersLeaderboardPaged(leaderboardId, null, String.valueOf(cursor), String.valueOf(count), new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (success) {
                    if (listener != null) {
                        LeaderboardPagination page = (LeaderboardPagination) successObj;
                        KTLeaderboardPaginator paginator = page.toPaginator();
                        listener.onGetGameLeaderboardResult(true, leaderboardId, paginator, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetGameLeaderboardResult(false, leaderboardId, null, (KTError) failureObj);
                    }
                }
            }
        });
    }

    /**
     * Submits the score as its decimal string, so 1500 becomes "1500", together with the tag.
     */
    public static void reportScore(final String leaderboardId, final long score, final String scoreTag, final KTLeaderboard.OnReportScoreListener listener) {
        LeaderboardRequests.submitScore(leaderboardId, String.valueOf(score), scoreTag, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (success) {
                    // Analytics are recorded only after the server accepts the score, including a
                    // submit_score event.
                    Analytics.reportFirstLaunch(AppContext.getContext());
                    Analytics.logEvent(AppContext.getContext(), "submit_score", null);
                    // The listener gets back the original long score and tag as passed in, not
                    // values read from the response.
                    if (listener != null)
                        listener.onReportScoreResult(success, leaderboardId, score, scoreTag, null);
                } else if (listener != null) {
                    listener.onReportScoreResult(success, leaderboardId, score, scoreTag, (KTError) failureObj);
                }
            }
        });
    }
}
