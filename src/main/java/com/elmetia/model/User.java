/*
 * Models a network user. fromJSON fills the profile, counters, linked social accounts and
 * influence statistics from a server object, and toJson writes a subset back. merge folds a newer
 * User into an existing one field by field through pickString and pickInt, which read the shared
 * merging flag that merge sets for the length of the call. The avatar bitmap is loaded lazily, and
 * only for the logged-in user; it is announced through NotificationCenter when it arrives.
 */
package com.elmetia.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.CoreDefaults;
import com.lanvotec.config.Identifiable;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTUser;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**网络用户信息数据模型.
 * 
 * 
 *
 */
public class User implements KTChatTarget, Identifiable, JsonModel, Cloneable {
	
	/**用户token
	 * 
	 */
	public String userToken;
	/**用户id
	 * 
	 */
	public String userId;
	/**网络用户昵称.
	 * 
	 */
	public String nickname;
	
	/**是否需要用户填写昵称.
	 * 
	 */
	public boolean requireNickname;
	/**是否需要用户填写用户名.
	 * 
	 */
	public int requireUsername;
	/**用户邮箱.
	 * 
	 */
	public String email;
	
	/**邮箱是否绑定过
	 * -1表示不可绑定邮箱。
	 * 1表示已绑定
	 */
	public int emailActive;
	/**
	 * Derived in fromJSON and true only when emailActive is 1.
	 */
	public boolean emailVerified;
	/** 邮箱是否可以绑定 true => 可以 & false => 不可以 **/
	public boolean emailBindable;
	
	/** 新用户名 **/
	public String newUsername;
	/** 新用户 **/
	public boolean newRegistered;
	
	public String loginUserId;
	/**
	 * 用户名
	 */
	public String username;
	public String phoneNumber;
	
	/**
	 * 电话区号
	 */
	public String phoneRegionCode;
	
	/**
	 * 平台用户编码
	 */
	public String platformLoginCode;

	/**
	 * 是否启用聊天
	 */
	public boolean chatActive;
	
	/**用户头像.
	 * 
	 */
	public String headUrl;
	/**
	 * banner Url
	 */
	public String bannerUrl;
	/**头像是否正在加载.
	 * 
	 */
	public boolean avatarLoading;
	/**
	 * 头像Bitmap
	 */
	public Bitmap avatarBitmap;
	/**用户个人描述.
	 * 
	 */
	public String description = "";
	/**生日.
	 * 
	 */
	public String birthday;
	/**位置.
	 * 
	 */
	public String city;
	
	/**
	 * 等待中的视频数
	 */
	public int videoWaitingCount;
	/**性别标识, 大于等于3的值按0处理
	 */
	public int gender = 0;
	/**角色.
	 * 
	 */
	public int role;

	/**
	 * Set from any positive "official" value.
	 */
	public boolean official;
	/**用户的粉丝数目.
	 * 
	 */
	public int followerCount;
	/**
	 * 关注数目
	 */
	public int followCount;

	/**
	 * 用户的聊天权限
	 */
	public int chatPermissions;
	/**
	 * 是否被关注
	 */
	public boolean follower;
	/**
	 * 是否已关注
	 */
	public boolean following;
	/**
	 * 合并时为true则直接采用新值
	 */
	public boolean merging;
	/**回复量.
	 * 
	 */
	public int replyCount;
	/**收藏量.
	 * 
	 */
	public int favoriteCount;
	/**被点赞量.
	 * 
	 */
	public int beLikedCount;
	/**点赞内容.
	 * 
	 */
	public LikeContent likeContent;
	/**发送的话题量.
	 * 
	 */
	public int topicCount;
	/**关注话题量.
	 * 
	 */
	public int topicFollowCount;
	/**
	 * Seconds, as received in "last_like_date".
	 */
	public long lastLikeDate;
	/**
	 * lastLikeDate times 1000, so 1500000000 seconds becomes 1500000000000 ms; toJson does not
	 * write it.
	 */
	public long lastLikeTime;
	/** user influence **/
	public Influence influence;
	/** user influence today **/
	public Influence influenceToday;
	/** user influence rate **/
	public int influenceRate;
	/**
	 * Read as an int from "password"; hasPassword treats any value above 0 as true.
	 */
	public int password;
	
	public String snsType = null;
	/**
	 * Maps each linked platform key to its nickname; snsCount mirrors its size after fromJSON.
	 */
	public Hashtable<String, String> snsList = null;
	public int snsCount;
	/**
	 * 朋友量
	 */
	public int friendCount;
	
	@Override
	public Object clone() {
		return copy();
	}

	public User() {
		// These non-null defaults let callers read snsList, likeContent and influence before any
		// parse, and let fromJSON clear snsList without a null check.
		snsList = new Hashtable<String, String>();
		likeContent = new LikeContent();
		influence = new Influence();
		influenceToday = new Influence();
		gender = 0;
	}
	
	public static User parse(JSONObject jsonObj) {
		User user = new User();
		user.fromJSON(jsonObj, null);
		return user;
	}

	@Override
	public String getId() {
		return userId;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr){
		if (jsonObj != null){
			userId = jsonObj.optString("user_id");
			this.official = jsonObj.optInt("official") > 0;
			role = jsonObj.optInt("role");
			requireUsername = jsonObj.optInt("require_username");
			emailActive = jsonObj.optInt("email_active");
			emailVerified = (emailActive == 1);
			// Only -1 makes the email unbindable; 0 and 1 both give true, while emailVerified
			// needs exactly 1.
			emailBindable = (emailActive == -1) ? false : true;
			
			nickname = jsonObj.optString("nickname");
			description = jsonObj.optString("description");
			// optString returns "" for a missing key, so nickname is never null after parsing;
			// trimming only runs on non-empty text.
			if (!TextUtils.isEmpty(nickname)) {
				nickname = nickname.trim();
			}
			birthday = jsonObj.optString("birthday");
			if (!TextUtils.isEmpty(birthday)) {
				birthday = birthday.trim();
			}
			username = jsonObj.optString("username");
			gender = jsonObj.optInt("gender");
			
			// Genders of 3 and above fall back to 0; negative values are kept as they are.
			if(gender >= 3)
				gender = 0;
			
			email = jsonObj.optString("email");
			newUsername = jsonObj.optString("newusername");
			headUrl = jsonObj.optString("head_url");
			bannerUrl = jsonObj.optString("banner_url");
			requireNickname = jsonObj.optInt("require_nickname") > 0;
			city = jsonObj.optString("city");
			replyCount = jsonObj.optInt("reply_count");
			topicCount = jsonObj.optInt("topic_count");
			topicFollowCount = jsonObj.optInt("topic_follow_count");
			beLikedCount = jsonObj.optInt("be_liked_count");
			favoriteCount = jsonObj.optInt("favorite_count");
			
			lastLikeDate = jsonObj.optLong("last_like_date");
			lastLikeTime = lastLikeDate * 1000;
			userToken = jsonObj.optString("user_token");
			password = jsonObj.optInt("password");
			loginUserId = jsonObj.optString("login_user_id");
			phoneNumber = jsonObj.optString("phone_number");
			phoneRegionCode = jsonObj.optString("phone_regioncode");
			
			
			newRegistered = jsonObj.optInt("new_registered") > 0;
			platformLoginCode = jsonObj.optString("platform_login_code");
			chatActive = jsonObj.optInt("chat_active") > 0;
			videoWaitingCount = jsonObj.optInt("video_waiting_count");
			
			JSONObject friends = (JSONObject) jsonObj.opt("friends");
			// A missing "friends" object leaves friendCount at its previous value.
			if (friends != null) {
				friendCount = friends.optInt("count");
			}
			
			// Emptied first so platforms unlinked since the last parse disappear. snsCount is then
			// taken from the filtered map: two keys, one with an empty nickname, give 1.
			snsList.clear();
			snsType = jsonObj.optString("sns_type");
			JSONObject sns_list = jsonObj.optJSONObject("sns_list");
				if (sns_list != null && sns_list.length() > 0) {
					for (Iterator<String> iterator = sns_list.keys(); iterator.hasNext();) {
						String key = iterator.next();
						String nickName = sns_list.optString(key);
						if(!TextUtils.isEmpty(nickName)) {
							snsList.put(key, nickName);
						}
						
					}
				}
			snsCount = snsList.size();
			
			JSONObject like_content = (JSONObject) jsonObj.opt("like_content");
			// likeContent is replaced only when present; otherwise the previous or default
			// instance stays.
			if (like_content != null) {
				likeContent = LikeContent.parse(like_content);
			}
			
			JSONObject influence_object = (JSONObject) jsonObj.opt("influence");
			if (influence_object != null) {
				influence = new Influence();
				influence.fromJSON(influence_object, null);
			}
			
			JSONObject influence_status = (JSONObject) jsonObj.opt("influence_status");
			// "all" is read after the flat "influence" object, so when both exist the
			// influence_status values win.
			if (influence_status != null) {
				influenceRate = influence_status.optInt("rate");
				
				JSONObject influence_now_object = (JSONObject) influence_status.optJSONObject("all");
				if (influence_now_object != null) {
					influence = new Influence();
					influence.fromJSON(influence_now_object, null);
				}
				
				JSONObject influence_today_object = (JSONObject) influence_status.optJSONObject("today");
				if (influence_today_object != null) {
					influenceToday = new Influence();
					influenceToday.fromJSON(influence_today_object, null);
				}
			}
			
			followerCount = jsonObj.optInt("follower_count");
			followCount = jsonObj.optInt("follow_count");
			chatPermissions = jsonObj.optInt("chat_permissions");
			// Any non-zero value counts, for both following and follower.
			following = jsonObj.optInt("is_follow") != 0;
			follower = jsonObj.optInt("is_follower") != 0;
        }
	}
	
	/**
	 * Writes a subset of the fields. official, description, bannerUrl, follower counts, influence
	 * and likeContent are left out, and friendCount goes under a top-level "count" key, whereas
	 * fromJSON reads it from "friends".
	 */
	public JSONObject toJson() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("user_token", userToken);
			jsonObj.put("user_id", userId);
			jsonObj.put("nickname", nickname);
			jsonObj.put("require_username", requireUsername);
			jsonObj.put("email_active", emailActive);
			jsonObj.put("newusername", newUsername);
			jsonObj.put("birthday", birthday);
			jsonObj.put("username",username);
			jsonObj.put("gender",gender);
			jsonObj.put("email", email);
			jsonObj.put("head_url", headUrl);
			jsonObj.put("city", city);
			jsonObj.put("reply_count", replyCount);
			jsonObj.put("topic_count", topicCount);
			jsonObj.put("topic_follow_count", topicFollowCount);
			jsonObj.put("be_liked_count", beLikedCount);
			jsonObj.put("favorite_count", favoriteCount);
			jsonObj.put("password", password);
			// lastLikeDate already holds seconds, so it is written as is and round-trips with
			// fromJSON's "last_like_date".
			jsonObj.put("last_like_date", lastLikeDate);
			jsonObj.put("login_user_id", loginUserId);
			jsonObj.put("count", friendCount);
			jsonObj.put("require_nickname" ,requireNickname ? 1 : 0);
			jsonObj.put("phone_number" ,phoneNumber);
			jsonObj.put("phone_regioncode", phoneRegionCode);
			jsonObj.put("platform_login_code", platformLoginCode);
			jsonObj.put("chat_active", chatActive? 1 : 0);
			jsonObj.put("video_waiting_count", videoWaitingCount);
			
			// The social map is turned back into an object keyed by platform, the same "sns_list"
			// shape fromJSON reads.
			JSONObject snsJson = new JSONObject();
			for (Enumeration<String> e = snsList.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				snsJson.put(key, snsList.get(key));
			}
			
			jsonObj.put("sns_list", snsJson);
			jsonObj.put("sns_type", snsType);
			jsonObj.put("role", role);
		} catch (JSONException e) {
			// On failure the partly filled object is still returned, so toString never throws
			// here.
			KTLog.e("UserModel", "toJson failed", e);
		}
		return jsonObj;
	}
	/**
	 * 获取SNS列表的键
	 */
	public ArrayList<String> snsKeys() {
    	Set<String> keys = snsList.keySet();
    	ArrayList<String> arrayList = new ArrayList<String>();
    	if (keys != null) {
    		for(String key : keys) {
    			arrayList.add(key);
    		}
    	}
    	return arrayList;
    }
	@Override
	public String avatar() {
		return headUrl;
	}

	@Override
	public String displayName() {
		return nickname;
	}
	
	public User copy() {
		User copy = null;
		try {
			// User implements Cloneable, so the catch should not run; if it did, copy would return
			// null.
			copy = (User) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return copy;
	}
	
	public KTUser toUser() {
		// Copies only public profile fields into a KTUser; loginUserId becomes the game user id.
		KTUser user = new KTUser();
		user.setCity(this.city);
		user.setGender(this.gender);
		user.setHeaderUrl(this.headUrl);
		user.setNickname(this.nickname);
		user.setBirthday(this.birthday);
		user.setUserId(this.userId);
		user.setGameUserId(this.loginUserId);
		user.setNeedPresentNickname(this.requireNickname);
		return user;
	}
	
	@Override
	public String toString() {
		return toJson().toString();
	}
	
	public boolean isSelf() {
		// Compares by userId with the logged-in user, and is false when nobody is logged in.
		return LoginManager.isLoggedIn() && LoginManager.getLoginUser().userId.equals(userId);
	}
	
	public Bitmap getAvatarBitmap() {
		// For anyone but the logged-in user this always returns null. For the logged-in user the
		// first call starts a load and returns null, and a later call returns the bitmap once it
		// has arrived.
		if(isSelf()) {
			if(this.avatarBitmap != null) {
				return avatarBitmap;
			} else {
				loadAvatar();
			}
		}
		return null;
	}
	
	public synchronized void merge(User user, boolean forceClear) {
		// With forceClear, every picked field takes the incoming value even when it is empty or
		// zero, so a caller can clear fields. Otherwise only non-empty strings and positive ints
		// overwrite.
		this.merging = forceClear;
		if(user != null) {
			// An existing avatar URL is replaced only by a non-empty one, even with forceClear; an
			// empty current URL always takes the incoming value.
			if (TextUtils.isEmpty(this.headUrl) || !TextUtils.isEmpty(user.headUrl))
				this.headUrl = pickString(user.headUrl, this.headUrl);
			this.nickname =  pickString(user.nickname, this.nickname);
			this.emailActive = pickInt(user.emailActive, this.emailActive);
			this.birthday =  pickString(user.birthday, this.birthday);
			this.beLikedCount =  pickInt(user.beLikedCount, this.beLikedCount);
			this.favoriteCount =  pickInt(user.favoriteCount, this.favoriteCount);
			this.topicCount =  pickInt(user.topicCount, this.topicCount);
			this.city =  pickString(user.city, this.city);
			this.replyCount =  pickInt(user.replyCount, this.replyCount);
			this.email =  pickString(user.email, this.email);
			this.newUsername =  pickString(user.newUsername, this.newUsername);
			this.friendCount =  pickInt(user.friendCount, this.friendCount);
			this.gender =  pickInt(user.gender, this.gender);
			this.password =  pickInt(user.password, this.password);
			this.snsCount =  pickInt(user.snsCount, this.snsCount);
			this.username =  pickString(user.username, this.username);
			this.topicFollowCount =  pickInt(user.topicFollowCount, this.topicFollowCount);
			this.userId =  pickString(user.userId, this.userId);
			
			// below fields will just assign to new value directly.
			this.requireNickname = user.requireNickname;
			this.newRegistered = user.newRegistered;
			this.chatActive = user.chatActive;
			this.platformLoginCode =  pickString(user.platformLoginCode, this.platformLoginCode);
			
			this.videoWaitingCount =  pickInt(user.videoWaitingCount, this.videoWaitingCount);
		}
		// Reset so that later pickString or pickInt calls outside merge behave normally.
		this.merging = false;
	}
	
	public synchronized void merge(User user) {
		merge(user,false);
	}
	
	public String pickString(String from, String to) {
		// For example, from "" and to "Ann" gives "Ann" normally but "" while merging.
		return merging || !TextUtils.isEmpty(from) ? from :  to;
	}
	
	public synchronized int pickInt(int value, int defaultValue) {
		// Zero or negative values count as absent: value 0 with default 5 gives 5 unless merging,
		// so a gender of 0 cannot replace a non-zero one without forceClear.
		return merging || value > 0 ? value : defaultValue;
	}
	
	/**
	 * Rank, score and total for one period; all start at 0, so a missing block reads as zeros.
	 */
	public static class Influence implements JsonModel {
		public long rank;
		public long score;
		public int total;
		
		public Influence() {
			rank = 0;
			score = 0;
			total = 0;
		}
		
		@Override
		public void fromJSON(JSONObject jsonObj, String jsonStr) {
			if (jsonObj != null) {
				rank = jsonObj.optLong("rank");
				score = jsonObj.optLong("score");
				// Negative scores are clamped to 0.
				if (score < 0) {
					score = 0;
				}
				total = jsonObj.optInt("total");
			}
		}
	}
	
	public void clearAvatar() {
		this.avatarBitmap = null;
	}
	
	public synchronized void loadAvatar() {
		// avatarLoading stops duplicate requests while one is in flight; it is cleared when the
		// load finishes or fails, so a later call can try again.
		if(!avatarLoading && !TextUtils.isEmpty(headUrl)) {
			avatarLoading = true;
			
			// Requests the avatar at CoreDefaults.avatarSize in both dimensions through the normal
			// bitmap cache.
			BitmapCacheManager.getNormalCache().load(ToastUtil.buildImageUrl(headUrl, CoreDefaults.avatarSize, CoreDefaults.avatarSize), new BitmapLoadListener() {
				
				@Override
				public void onLoadFailed(String path) {
					avatarLoading = false;
				}

				@Override
				public void onLoadFinished(String path, Bitmap bitmap) {
					// A null bitmap still ends loading, but keeps the old bitmap and sends no
					// notification.
					if (bitmap != null) {
						avatarBitmap = bitmap;
						Notification notification = new Notification("kt.avatar.changed");
						notification.obj = bitmap;
						NotificationCenter.enqueueNotification(notification);
					}
					
					avatarLoading = false;
				}
			});
		}
	}
	
	public  boolean hasPassword() {
		return password > 0;
	}
}
