/*
 * Builds and sends the friend-list requests. Each method creates a request through RequestManager
 * with a built endpoint URL and a listener, adds its parameters and declares how a successful
 * reply is parsed. It returns the int from sendRequest, which AddFriendsPanel keeps as a request
 * tag. Single-object replies use setSuccessClass, and list replies use a ListResponseSpec or
 * FriendsActionPagination naming the list key and item class. Calls that change friendships set
 * method 1; listing and search calls leave the method unset.
 */
package com.elmetia.friends.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.ActivityItem;
import com.elmetia.model.BatchResult;
import com.elmetia.model.ChatTarget;
import com.elmetia.model.FriendRequest;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.network.request.RequestManager;
import com.elmetia.pagination.FriendsActionPagination;

public class FriendApi {

	/**
	 * 针对指定的的用户发送好友请求
	 * <p/>
	 * response data type is {@link com.elmetia.model.BatchResult}
	 */

	public static int requestFriendship(String users,
			KTNetRequestAdapter delegate) {

		KTNetRequest request = RequestManager.newRequest(
				ApiUrls.buildUrl("friendlist/friendships/request"), true, delegate);

		// users is one string of ids; AddFriendsPanel sends them joined by commas, for example
		// "u1,u2".
		request.addParameter("target_user_id", users);
		request.setHttpMethod(1);
		// The reply is a single BatchResult, not a list.
		request.setSuccessClass(BatchResult.class);

		return RequestManager.sendRequest(request);
	}

	/**
	 * 一次性拉取所有好友
	 * <p/>
	 * response data type is the list of {@link User}
	 */

	public static int listFriends(KTNetRequestAdapter delegate) {

		KTNetRequest request = RequestManager.newRequest(
				ApiUrls.buildUrl("friendlist/friends/list_by"), true, delegate);

		// joingame is always sent as 0, and there is no parameter to change it.
		request.addParameter("joingame", 0);
		request.setSuccessObject(new ListResponseSpec("users", User.class));

		return RequestManager.sendRequest(request);
	}

	/**
	 * Get users specified by user type.
	 * 
	 * @param info
	 *            sent as "specify".
	 * @param type
	 *            sent as "user_type".
	 */

	public static int listSpecifiedUsers(String count, String type,
			String info, KTNetRequestAdapter delegate) {
		KTNetRequest request = RequestManager.newRequest(
				ApiUrls.buildUrl("friendlist/user/specify"), true, delegate);
		// All three values are passed as given. AddFriendsPanel calls this with an empty count and
		// a null type and info.
		request.addParameter("count", count);
		request.addParameter("user_type", type);
		request.addParameter("specify", info);

		request.setSuccessObject(new ListResponseSpec("users", User.class));
		return RequestManager.sendRequest(request);
	}

	/**
	 * 查找指定名字字符串的用户
	 * <p/>
	 * keyword: 查找的字符串 cursor: 查找的用户页 count: 每页的数据大小
	 */
	public static int searchUsers(String kw, int cursor, int count,
			KTNetRequestListener delegate) {
		// Unlike the friendlist calls, this one passes 3 to buildUrl and false to newRequest. It
		// also takes a KTNetRequestListener rather than an adapter.
		KTNetRequest request = RequestManager.newRequest(
				ApiUrls.buildUrl("game/user/search", 3), false,
				delegate);
		request.addParameter("keyword", kw);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		// search_username is fixed at 1, both here and in searchFriendUsers.
		request.addParameter("search_username", 1);

		request.setSuccessObject(new ListResponseSpec("users", User.class));
		return RequestManager.sendRequest(request);
	}

	public static int searchFriendUsers(String keyword, String cursor,
			String count, String timestamp, KTNetRequestAdapter delegate) {
		KTNetRequest request = RequestManager.newRequest(
				ApiUrls.buildUrl("friendlist/user/search"), true, delegate);
		// Every value is sent as text. AddFriendsPanel passes its page number as cursor, an empty
		// count and its load timestamp as time.
		request.addParameter("keyword", keyword);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.addParameter("time", timestamp);
		request.addParameter("search_username", 1);

		request.setSuccessObject(new ListResponseSpec("users", User.class));
		return RequestManager.sendRequest(request);
	}

	/**
	 * 
	 * 分页获取好友相关消息
	 * 
	 * @param timestamp
	 *            作为 cursor 发送
	 * @param mark
	 *            作为 count 发送
	 **/
	public static int listActions(int timestamp, int mark,
			KTNetRequestAdapter delegate) {

		KTNetRequest request = RequestManager.newRequest(
				ApiUrls.buildUrl("friendlist/action/list"), true, delegate);
		// cursor is added as an int, but count is added as a decimal string, so mark 20 becomes
		// "20".
		request.addParameter("cursor", timestamp);
		request.addParameter("count", "" + mark);

		// Replies are parsed as an "actions" list of ActivityItem, the same shape that
		// denyFriendship and denyAllFriendships use.
		request.setSuccessObject(new FriendsActionPagination("actions",
				ActivityItem.class));

		return RequestManager.sendRequest(request);
	}

	/**
	 * 接受好友
	 * <p/>
	 * response data type is {@link com.elmetia.model.ChatTarget}
	 */
	public static int acceptFriendship(String requestId,
			KTNetRequestAdapter delegate) {
		KTNetRequest request = RequestManager.newRequest(
				ApiUrls.buildUrl("friendlist/friendships/accept"), true,
				delegate);
		request.addParameter("request_id", requestId);

		request.setHttpMethod(1);
		// Accepting yields one ChatTarget rather than a list.
		request.setSuccessClass(ChatTarget.class);

		return RequestManager.sendRequest(request);
	}

	/**
	 * 拒绝好友
	 * <p/>
	 * response data type is the list of {@link com.elmetia.model.ActivityItem}
	 */
	public static int denyFriendship(String requestId,
			KTNetRequestAdapter delegate) {
		KTNetRequest request = RequestManager.newRequest(
				ApiUrls.buildUrl("friendlist/friendships/deny"), true,
				delegate);
		request.addParameter("request_id", requestId);

		request.setHttpMethod(1);
		// Deny replies are parsed like listActions, as an actions list of ActivityItem.
		request.setSuccessObject(new FriendsActionPagination("actions",
				ActivityItem.class));

		return RequestManager.sendRequest(request);
	}

	/**
	 * 拒绝所有好友请求
	 * <p/>
	 * response data type is the list of {@link com.elmetia.model.ActivityItem}
	 */
	public static int denyAllFriendships(KTNetRequestAdapter delegate) {
		KTNetRequest request = RequestManager.newRequest(
				ApiUrls.buildUrl("friendlist/friendships/denyall"), true,
				delegate);

		// No parameters are added; only the method and the reply shape are set.
		request.setHttpMethod(1);
		request.setSuccessObject(new FriendsActionPagination("actions",
				ActivityItem.class));

		return RequestManager.sendRequest(request);
	}

	public static int listFriendRequests(int cursor, int count, long time,
			KTNetRequestAdapter delegate) {
		KTNetRequest request = RequestManager.newRequest(
				ApiUrls.buildUrl("friendlist/friendship_requests/list"), true,
				delegate);

		// time is sent as a long. Results are read from the "requests" key as FriendRequest items.
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.addParameter("time", time);

		request.setSuccessObject(new ListResponseSpec("requests",
				FriendRequest.class));

		return RequestManager.sendRequest(request);
	}

}
