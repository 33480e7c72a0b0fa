/*
 * Parses one leaderboard row from the payload picked out by tag, and toKTUser copies it into a
 * KTUser; getId returns the friend rank.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.util.JsonHelper;
import com.elmetia.open.KTUser;

import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

public class LeaderboardEntry implements Identifiable,JsonModel
{
	public String gameUserId;
	public String friendRank;
	public String rank;
	public String score;
	public String scoreTag;
	public long originScore;
	
	public String userId;
	public String nickname;
	public String headUrl;
	public int gender;
	public int isFriend;
	public String city;
	public String province;
	public String country;
	
	public KTUser toKTUser()
	{
		KTUser rst = new KTUser();
		rst.setUserId(userId);
		rst.setNickname(nickname);
		rst.setHeaderUrl(headUrl);
		rst.setScore(score);
		String rkStr = rank;
		// rank wins when present, otherwise friendRank is used; e.g. rank "" and friendRank "3"
		// give 3, and both empty give 0.
		if(TextUtils.isEmpty(rank)){
			rkStr = friendRank;
		}
		// A non-empty rank must be all digits for Long.parseLong to succeed.
		long rk = TextUtils.isEmpty(rkStr) ? 0 : Long.parseLong(rkStr);
		rst.setRank(rk);
		rst.setScoreTag(scoreTag);
		rst.setOriginScore(originScore);
		rst.setGameUserId(gameUserId);
		rst.setGender(gender);
		// Only city is copied; province, country and isFriend stay on this object.
		rst.setCity(city);
		return rst;
	}

	
	public String getId() {
		return friendRank;
	}

	public void fromJSON(JSONObject json,String tag) {
		JSONObject data = JsonHelper.toJSONObject(tag, json);
		if (data != null){
			this.friendRank = data.optString("friend_rank");
			this.rank = data.optString("rank");
			this.score = data.optString("score");
			this.scoreTag = data.optString("score_tag");
			this.originScore = data.optLong("origin_score");
			
			this.userId = data.optString("user_id");
			this.nickname = data.optString("nick_name");
			this.headUrl = data.optString("head_url");
			this.gameUserId = data.optString("login_user_id");
			this.gender = data.optInt("gender");
			this.isFriend = data.optInt("is_friend");
			this.city = data.optString("city");
			this.province = data.optString("province");
			this.country = data.optString("country");
		}
	}

}
