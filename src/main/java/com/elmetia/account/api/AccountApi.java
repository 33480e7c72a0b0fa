/*
 * Builds and sends account and user-profile requests to the server; each method except
 * getProfileUrl makes one request. Every sending method follows the same order:
 * RequestManager.newRequest with a path from ApiUrls.buildUrl, then addParameter or addFile, then
 * an optional setHttpMethod and result type, then RequestManager.sendRequest, whose int it returns
 * unchanged. The class keeps no state of its own. It reads the logged-in user from LoginManager
 * and the game id from GameConfig. Every password parameter is passed through
 * PasswordEncoder.encode before it is added, so callers hand in the plain text.
 */
package com.elmetia.account.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.PasswordEncoder;
import com.elmetia.core.ApiUrls;
import com.elmetia.login.LoginManager;
import com.elmetia.model.BaseResult;
import com.elmetia.model.GameConfig;
import com.elmetia.model.GameList;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.TextContent;
import com.elmetia.model.Topic;
import com.elmetia.model.User;
import com.elmetia.network.request.RequestManager;

import java.util.List;

/**
 * Static helpers only. The adapter or listener each method receives goes straight into
 * RequestManager.newRequest, so any reply reaches the caller through that object rather than
 * through a return value.
 */
public class AccountApi {
	// 忘记密码
	public static int forgetPassword(String email, KTNetRequestAdapter adapter) {
		// Sends only the email; the reply is parsed as BaseResult.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/forgetpwd"), false,
				adapter);
		theRequest.addParameter("email", email);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(BaseResult.class);

		return RequestManager.sendRequest(theRequest);
	}

	// 发激活码
	public static int sendActivationEmail(String email, KTNetRequestAdapter adapter) {
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/email/send/activition"), false,
				adapter);
		// The user token is read from LoginManager.getLoginUser() without the isLoggedIn check
		// that listUsersByIds makes, so call this only after login. No success class is set here,
		// unlike forgetPassword.
		theRequest.addParameter("user_token", LoginManager.getLoginUser().userToken);
		theRequest.addParameter("game_id", GameConfig.gameId);
		theRequest.addParameter("email", email);
		theRequest.setHttpMethod(1);

		return RequestManager.sendRequest(theRequest);
	}

	public static int listLikers(String userId, String time, int cursor, int count, KTNetRequestAdapter adapter) {
		// Uses the two-argument buildUrl overload with 3, like the follow-list methods below.
		// Paging comes from cursor and count, with time passed through as given.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/liker/list", 3), false, adapter);
		theRequest.addParameter("user_id", userId);
		theRequest.addParameter("time", time);
		theRequest.addParameter("cursor", cursor);
		theRequest.addParameter("count", count);
		// A list spec is used instead of setSuccessClass: the "likers" array in the reply is read
		// as User entries.
		theRequest.setSuccessObject(new ListResponseSpec("likers", User.class));
		return RequestManager.sendRequest(theRequest);
	}

	/**
	 * No setHttpMethod call here, so the request keeps whatever method newRequest set by default.
	 */
	public static int listTopicFavorites(String userId, int cursor, int count, KTNetRequestAdapter adapter) {
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/topicfavorite/list"), false,
				adapter);
		theRequest.addParameter("user_id", userId);
		theRequest.addParameter("cursor", cursor);
		theRequest.addParameter("count", count);
		// The "topics" array in the reply is read as Topic entries.
		theRequest.setSuccessObject(new ListResponseSpec("topics", Topic.class));
		return RequestManager.sendRequest(theRequest);
	}

	public static String getProfileUrl() {
		// Builds the same URL that getUserProfile requests, but sends nothing; callers get only
		// the string.
		return ApiUrls.buildUrl("user/account/profile");
	}

	public static int getPrivacyPolicy(KTNetRequestAdapter adapter) {
		// Takes no parameters; the reply is parsed as TextContent.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/privacypolicy"), false,
				adapter);
		theRequest.setSuccessClass(TextContent.class);
		return RequestManager.sendRequest(theRequest);
	}

	public static int resetPassword(String password, String newPassword, KTNetRequestAdapter adapter) {
		// Passes true to newRequest, like the other change-account methods, where the login and
		// register calls pass false. Both the old and the new password go through the same
		// encoder.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/resetpwd"), true, adapter);
		theRequest.addParameter("password", PasswordEncoder.encode(password));
		theRequest.addParameter("newpassword", PasswordEncoder.encode(newPassword));
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(BaseResult.class);

		return RequestManager.sendRequest(theRequest);
	}

	public static int getUserProfile(RequestManager.RequestOptions options, String userId, KTNetRequestAdapter adapter) {
		// Uses the newRequest overload that also takes RequestOptions, which listUsersByIds uses
		// as well.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/profile"), false, options,
				adapter);
		theRequest.addParameter("user_id", userId);
		theRequest.setSuccessClass(User.class);
		return RequestManager.sendRequest(theRequest);
	}

	public static int renameAccount(User user, KTNetRequestAdapter adapter) {
		// Only user.username is sent; every other field of the User is ignored.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("account/rename"), true, adapter);
		theRequest.addParameter("newusername", user.username);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(User.class);

		return RequestManager.sendRequest(theRequest);
	}

	/**
	 * Sends only the fields that are set, so unchanged values can be left blank in the User passed
	 * in.
	 */
	public static int modifyProfile(User user, byte[] headData, byte[] banner, KTNetRequestAdapter adapter) {
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("game/user/modify_profile"), true,
				adapter);
		// Empty or null strings are skipped. For example, city "" with nickname "Ann" sends only
		// nickname from this pair.
		if (!TextUtils.isEmpty(user.city)) {
			theRequest.addParameter("city", user.city);
		}
		if (!TextUtils.isEmpty(user.email)) {
			theRequest.addParameter("email", user.email);
		}
		// Gender goes out only when it is 1 or 2. A value such as 0 is dropped and no gender
		// parameter is sent.
		if (user.gender >= 1 && user.gender <= 2) {
			theRequest.addParameter("gender", user.gender);
		}
		if (!TextUtils.isEmpty(user.nickname)) {
			theRequest.addParameter("nickname", user.nickname);
		}
		// Checked only for null, unlike the fields around it: an empty description "" is still
		// sent.
		if (user.description != null) {
			theRequest.addParameter("description", user.description);
		}
		if (!TextUtils.isEmpty(user.birthday)) {
			theRequest.addParameter("birthday", user.birthday);
		}
		// Image bytes are attached as files, and only when the array is non-null.
		if (headData != null) {
			theRequest.addFile("headdata", headData);
		}
		if (banner != null) {
			theRequest.addFile("banner", banner);
		}
		// Sent on every call, whatever value chatPermissions holds.
		theRequest.addParameter("chat_permissions", user.chatPermissions);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(User.class);
		return RequestManager.sendRequest(theRequest);
	}

	public static int checkBindAccount(String accountName, String accountPrefix, KTNetRequestAdapter adapter) {
		// No success class is set, so the reply is left to the adapter as-is.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("account/bind_check"), true, adapter);
		theRequest.addParameter("account_name", accountName);
		theRequest.addParameter("account_prefix", accountPrefix);
		theRequest.setHttpMethod(1);

		return RequestManager.sendRequest(theRequest);
	}

	public static int bindAccount(String accountName, String accountPrefix, String password, String verifyCode,
			KTNetRequestAdapter adapter) {
		// The password is encoded, but the verify code is sent as given.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("account/bind"), true, adapter);
		theRequest.addParameter("account_name", accountName);
		theRequest.addParameter("account_prefix", accountPrefix);
		theRequest.addParameter("password", PasswordEncoder.encode(password));
		theRequest.addParameter("verifycode", verifyCode);
		theRequest.setHttpMethod(1);

		return RequestManager.sendRequest(theRequest);
	}

	public static int loginByGame(String loginUserId, KTNetRequestAdapter adapter) {
		// Only the id is sent; no password or token is added.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/login_by_game"), false,
				adapter);
		theRequest.addParameter("login_user_id", loginUserId);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(User.class);

		return RequestManager.sendRequest(theRequest);
	}

	public static int registerByNickname(String username, String password, KTNetRequestAdapter adapter) {
		// The password is encoded before the username is added; the reply is parsed as a User.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/register_by_nickname"),
				false, adapter);
		theRequest.addParameter("password", PasswordEncoder.encode(password));
		theRequest.addParameter("username", username);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(User.class);

		return RequestManager.sendRequest(theRequest);
	}

	public static int getAccountStatus(String userName, KTNetRequestAdapter adapter) {
		// No success class is set, unlike the login and register calls around it.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("account/status"), false, adapter);
		theRequest.addParameter("user_name", userName);
		theRequest.setHttpMethod(1);

		return RequestManager.sendRequest(theRequest);
	}

	public static int registerByEmail(String email, String password, KTNetRequestAdapter adapter) {
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/register"), false, adapter);
		theRequest.addParameter("password", PasswordEncoder.encode(password));
		theRequest.addParameter("email", email);
		// The flag "active" is always sent as 1.
		theRequest.addParameter("active", 1);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(User.class);

		return RequestManager.sendRequest(theRequest);
	}

	public static int loginByNickname(String username, String password, KTNetRequestAdapter adapter) {
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/login_by_nickname"), false,
				adapter);
		theRequest.addParameter("password", PasswordEncoder.encode(password));
		theRequest.addParameter("username", username);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(User.class);

		return RequestManager.sendRequest(theRequest);
	}

	public static int loginOrRegisterBySns(String snsType, String snsUserId, KTNetRequestAdapter adapter) {
		// Sends the SNS type and user id with no password; the reply is a User.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/login_register_by_sns"),
				false, adapter);
		theRequest.addParameter("snstype", snsType);
		theRequest.addParameter("sns_user_id", snsUserId);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(User.class);

		return RequestManager.sendRequest(theRequest);
	}

	public static int sendSmsVerifyCode(String regionCode, String phoneNumber, int action, KTNetRequestAdapter adapter) {
		// The action value is passed through unchecked. The same region-code and phone-number pair
		// is used by the phone register, login and reset calls.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("service/sms/verifycode"), false, adapter);
		theRequest.addParameter("phone_regioncode", regionCode);
		theRequest.addParameter("phone_number", phoneNumber);
		theRequest.addParameter("action", action);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(BaseResult.class);

		return RequestManager.sendRequest(theRequest);
	}

	public static int registerByPhone(String regionCode, String phoneNumber, String password, String verifyCode,
			KTNetRequestAdapter adapter) {
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/register_by_phone"), false,
				adapter);
		theRequest.addParameter("phone_regioncode", regionCode);
		theRequest.addParameter("phone_number", phoneNumber);
		theRequest.addParameter("password", PasswordEncoder.encode(password));
		theRequest.addParameter("verifycode", verifyCode);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(User.class);

		return RequestManager.sendRequest(theRequest);
	}

	public static int loginByPhone(String regionCode, String phoneNumber, String password, KTNetRequestAdapter adapter) {
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/login_by_phone"), false,
				adapter);
		theRequest.addParameter("phone_regioncode", regionCode);
		theRequest.addParameter("phone_number", phoneNumber);
		theRequest.addParameter("password", PasswordEncoder.encode(password));
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(User.class);

		return RequestManager.sendRequest(theRequest);
	}

	public static int resetPasswordBySms(String regionCode, String phoneNumber, String newPassword, String verifyCode,
			KTNetRequestAdapter adapter) {
		// Only the new password is encoded and sent; the verify code stands in for the old one.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/resetpwd_by_sms_verifycode"), false,
				adapter);
		theRequest.addParameter("phone_regioncode", regionCode);
		theRequest.addParameter("phone_number", phoneNumber);
		theRequest.addParameter("newpassword", PasswordEncoder.encode(newPassword));
		theRequest.addParameter("verifycode", verifyCode);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(BaseResult.class);

		return RequestManager.sendRequest(theRequest);
	}
	
	public static int queryPlatformLogin(String platformLoginCode, KTNetRequestAdapter adapter){
		// The reply is parsed as GameList rather than User.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/login_by_platform_game_query"), false,
				adapter);
		theRequest.addParameter("platform_login_code", platformLoginCode);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(GameList.class);

		return RequestManager.sendRequest(theRequest);
	}
	
	public static int accessPlatformLogin(String platformLoginCode, String selectToken, int selectIndex, KTNetRequestAdapter adapter){
		// Sends the same platform login code as queryPlatformLogin, plus a selection token and
		// index; the reply is parsed as a User.
		KTNetRequest theRequest = RequestManager.newRequest(ApiUrls.buildUrl("user/account/login_by_platform_game_access"), false,
				adapter);
		theRequest.addParameter("platform_login_code", platformLoginCode);
		theRequest.addParameter("select_token", selectToken);
		theRequest.addParameter("select_index", selectIndex);
		theRequest.setHttpMethod(1);
		theRequest.setSuccessClass(User.class);

		return RequestManager.sendRequest(theRequest);
	}

	public static int listUsersByIds(RequestManager.RequestOptions options, List<String> uids, KTNetRequestAdapter adapter) {
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/profile/by_ids"), false, options,
				adapter);
		// The ids are joined into one comma-separated string. For ["a","b","c"] this gives
		// "a,b,c". A null or empty list gives "", and a null element is written as "null" by
		// StringBuilder.
		StringBuilder ids = new StringBuilder();
		if (uids != null) {
			// The size is taken once before the loop. The comma test compares the running index
			// against size - 1, so the list must not change while it is being joined.
			int size = uids.size();
			int index = 0;
			for (String id : uids) {
				ids.append(id);
				// comma between ids, none after the last one
				if (index < size - 1) {
					ids.append(',');
				}
				index++;
			}
		}
		request.addParameter("ids", ids.toString());
		// The caller's own id is sent only when logged in; otherwise an empty string is sent.
		request.addParameter("user_id", LoginManager.isLoggedIn() ? LoginManager.getLoginUser().userId : "");
		request.setHttpMethod(1);
		// The "users" array in the reply is read as User entries.
		request.setSuccessObject(new ListResponseSpec("users", User.class));
		return RequestManager.sendRequest(request);
	}

	/**
	 * get user's follow list
	 */
	public static int listFollowing(String userId, int cursor, int count, KTNetRequestAdapter adapter) {
		// Sets method 0 explicitly, where most other calls here set 1.
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/list/follow", 3), false, adapter);
		request.addParameter("user_id", userId);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setHttpMethod(0);
		request.setSuccessObject(new ListResponseSpec("users", User.class));
		return RequestManager.sendRequest(request);
	}

	public static int listFollowers(String userId, int cursor, int count, KTNetRequestAdapter adapter) {
		// Same as listFollowing except for the path, so both lists are paged with cursor and count
		// the same way.
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/list/follower", 3), false, adapter);
		request.addParameter("user_id", userId);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setHttpMethod(0);
		request.setSuccessObject(new ListResponseSpec("users", User.class));
		return RequestManager.sendRequest(request);
	}

	public static int addFollow(int targetUserId, KTNetRequestListener listener) {
		// Takes a KTNetRequestListener rather than an adapter and an int id. No success class is
		// set.
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/follow/add", 3), true, listener);
		request.addParameter("target_user_id", targetUserId);
		request.setHttpMethod(1);
		return RequestManager.sendRequest(request);
	}

	public static int removeFollow(int targetUserId, KTNetRequestListener listener) {
		// Mirrors addFollow, with only the path changed.
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/follow/remove", 3), true, listener);
		request.addParameter("target_user_id", targetUserId);
		request.setHttpMethod(1);
		return RequestManager.sendRequest(request);
	}

	public static int listFollowIds(KTNetRequestListener listener) {
		// Sends no parameters; with true passed to newRequest, whose user the ids belong to is
		// left to the request setup.
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/follow/ids", 3), true, listener);
		request.setHttpMethod(1);
		return RequestManager.sendRequest(request);
	}
}
