/*
 * Holds a player's values as a plain bean. Setters fill every field, but only id, nickname, score,
 * rank and score tag have getters. headerUrl, originScore, gameUserId, gender, city, birthday and
 * needPresentNickname cannot be read back through this class.
 */
package com.elmetia.open;

/**
 * A player as the SDK hands it to the game: built from the logged-in user (model.User.toUser())
 * and from a leaderboard entry (model.LeaderboardEntry.toKTUser()).
 */
public class KTUser {
	private String userId;
	private String nickname;
	private String headerUrl;
	/**
	 * score is kept as text, while rank and originScore are longs; nothing here converts one into
	 * another or checks them against each other.
	 */
	private String score;
	private long rank;
	private String scoreTag;
	private long originScore;
	private String gameUserId;
	private int gender;
	private String city;
	private String birthday;
	/**
	 * Every field starts at null, 0 or false and keeps that value unless its setter is called.
	 */
	private boolean needPresentNickname;

	public String getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getScore() {
		return score;
	}

	public long getRank() {
		return rank;
	}

	public String getScoreTag() {
		return scoreTag;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setHeaderUrl(String headerUrl) {
		this.headerUrl = headerUrl;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public void setScoreTag(String scoreTag) {
		this.scoreTag = scoreTag;
	}

	public void setOriginScore(long originScore) {
		this.originScore = originScore;
	}

	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setNeedPresentNickname(boolean needPresentNickname) {
		this.needPresentNickname = needPresentNickname;
	}
}
