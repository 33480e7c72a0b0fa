/*
 * Builds and sends one network request per leaderboard operation. Each method creates a
 * KTNetRequest through RequestManager.newRequest with a URL from ApiUrls.buildUrl and adds its
 * parameters. It then registers a fresh LeaderboardPagination of LeaderboardEntry as the success
 * object and returns the int from RequestManager.sendRequest. The friends queries and submitScore
 * pass true as the second newRequest argument; the users queries pass false. Queries that do not
 * take a user id read it from LoginManager and add it only for a logged-in user.
 */
package com.elmetia.leaderboard.request;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.login.LoginManager;
import com.elmetia.model.LeaderboardEntry;
import com.elmetia.network.request.RequestManager;
import com.elmetia.pagination.LeaderboardPagination;

/**
 * <p/>
 * Class wrapper for leaderboard net requests
 */
public class LeaderboardRequests {

    /**
     * Queries leaderboard/users/list. user_id and type are omitted when null, while cursor and
     * count are always sent, turned into strings by concatenation (cursor 0 becomes "0").
     */
    public static int queryUserLeaderboard(String userId, String leaderboardId, String type, int cursor, int count, KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("leaderboard/users/list"), false, listener);
        if (userId != null)
            request.addParameter("user_id", userId);
        request.addParameter("leaderboard_id", leaderboardId);
        if (type != null)
            request.addParameter("type", type);
        request.addParameter("cursor", cursor + "");
        request.addParameter("count", count + "");
        request.setSuccessObject(new LeaderboardPagination("", LeaderboardEntry.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Queries the friends "last" endpoint and adds cursor and count through the integer form of
     * addParameter rather than as strings.
     */
    public static int queryFriendsLeaderboard(String leaderboardId, int cursor, int count, KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("leaderboard/friends/list/last"), true, listener);
        if (LoginManager.isLoggedIn())
            request.addParameter("user_id", LoginManager.getLoginUser().userId);
        request.addParameter("leaderboard_id", leaderboardId);
        request.addParameter("cursor", cursor);
        request.addParameter("count", count);
        request.setSuccessObject(new LeaderboardPagination("", LeaderboardEntry.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Targets the same endpoint as queryLastUsersLeaderboard but names the paging parameters
     * pageindex and pagesize. It adds user_id unconditionally, so a null id is passed through to
     * the request.
     */
    @Deprecated
    public static int queryUserLeaderboardLegacy(String userId, String leaderboardId, int pageIndex, int pageSize, KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("leaderboard/users/list/last"), false, listener);
        request.addParameter("user_id", userId);
        request.addParameter("leaderboard_id", leaderboardId);
        request.addParameter("pageindex", pageIndex);
        request.addParameter("pagesize", pageSize);
        request.setSuccessObject(new LeaderboardPagination("", LeaderboardEntry.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Same endpoint as the legacy query, but it uses cursor and count parameters and takes the
     * user id from the login state.
     */
    public static int queryLastUsersLeaderboard(String leaderboardId, int cursor, int count, KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("leaderboard/users/list/last"), false, listener);
        if (LoginManager.isLoggedIn())
            request.addParameter("user_id", LoginManager.getLoginUser().userId);
        request.addParameter("leaderboard_id", leaderboardId);
        request.addParameter("cursor", cursor);
        request.addParameter("count", count);
        request.setSuccessObject(new LeaderboardPagination("", LeaderboardEntry.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * The paging values arrive already as strings and are sent under the cursor and count names,
     * whatever the argument names say.
     */
    public static int queryFriendsLeaderboardPaged(String leaderboardId, String type, String pageIndex, String pageSize, KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("leaderboard/friends/list"), true, listener);
        if (LoginManager.isLoggedIn())
            request.addParameter("user_id", LoginManager.getLoginUser().userId);
        request.addParameter("leaderboard_id", leaderboardId);
        if (type != null)
            request.addParameter("type", type);
        request.addParameter("cursor", pageIndex);
        request.addParameter("count", pageSize);
        request.setSuccessObject(new LeaderboardPagination("", LeaderboardEntry.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Shares the leaderboard/users/list endpoint with queryUserLeaderboard but sends pageindex and
     * pagesize instead of cursor and count.
     */
    @Deprecated
    public static int queryUsersLeaderboardPaged(String leaderboardId, String type, String pageIndex, String pageSize, KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("leaderboard/users/list"), false, listener);
        if (LoginManager.isLoggedIn())
            request.addParameter("user_id", LoginManager.getLoginUser().userId);
        request.addParameter("leaderboard_id", leaderboardId);
        if (type != null)
            request.addParameter("type", type);
        request.addParameter("pageindex", pageIndex);
        request.addParameter("pagesize", pageSize);
        request.setSuccessObject(new LeaderboardPagination("", LeaderboardEntry.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Sends a score string and tag for one leaderboard. It also sets the HTTP method through
     * setHttpMethod and keeps the same pagination success object as the queries.
     */
    public static int submitScore(String leaderboardId, String scores, String scoreTag, KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("leaderboard/score/submit"), true, listener);
        request.addParameter("leaderboard_id", leaderboardId);
        request.addParameter("scores", scores);
        request.addParameter("score_tag", scoreTag);
        request.setHttpMethod(1);
        request.setSuccessObject(new LeaderboardPagination("", LeaderboardEntry.class));
        return RequestManager.sendRequest(request);
    }
}
