/*
 * Holds one leaderboard page as a plain bean of setters and getters with no checks. Every field
 * starts as null or zero until its setter is called. A page that never receives the current
 * player's standing therefore reads myRank 0 and myScore null. The users list and the counts are
 * set one by one, and nothing here keeps them consistent with each other.
 */
package com.elmetia.open;

import java.util.ArrayList;

/**
 * One page of a leaderboard as the SDK hands it to the game: the board, the page's players and
 * cursors, and the current player's standing. Built by pagination.LeaderboardPagination.
 */
public class KTLeaderboardPaginator {
	private String leaderboardIcon;
	private String leaderboardId;
	private String leaderboardName;
	/**
	 * The cursors are stored exactly as given; nothing here checks them against total or against
	 * each other.
	 */
	private int nextCursor;
	private int previousCursor;
	private int total;
	private int myRank;
	/**
	 * myScore is text and myOriginScore a number; they are set separately, so nothing here keeps
	 * the two in step.
	 */
	private String myScore;
	private String myScoreTag;
	private long myOriginScore;
	private String periodicalSummaryId;
	/**
	 * itemCount is set on its own, not derived from users, so it can differ from users.size().
	 */
	private int itemCount;
	private ArrayList<KTUser> users;

	public void setLeaderboardIcon(String leaderboardIcon) {
		this.leaderboardIcon = leaderboardIcon;
	}

	public void setLeaderboardId(String leaderboardId) {
		this.leaderboardId = leaderboardId;
	}

	public void setLeaderboardName(String leaderboardName) {
		this.leaderboardName = leaderboardName;
	}

	public void setNextCursor(int nextCursor) {
		this.nextCursor = nextCursor;
	}

	public void setPreviousCursor(int previousCursor) {
		this.previousCursor = previousCursor;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setMyRank(int myRank) {
		this.myRank = myRank;
	}

	public void setMyScore(String myScore) {
		this.myScore = myScore;
	}

	public void setMyScoreTag(String myScoreTag) {
		this.myScoreTag = myScoreTag;
	}

	public void setMyOriginScore(long myOriginScore) {
		this.myOriginScore = myOriginScore;
	}

	public void setPeriodicalSummaryId(String periodicalSummaryId) {
		this.periodicalSummaryId = periodicalSummaryId;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	/**
	 * Keeps the list it is given, not a copy, so later changes to that list show through getUsers.
	 */
	public void setUsers(ArrayList<KTUser> users) {
		this.users = users;
	}

	public String getLeaderboardIcon() {
		return leaderboardIcon;
	}

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public String getLeaderboardName() {
		return leaderboardName;
	}

	public int getNextCursor() {
		return nextCursor;
	}

	public int getPreviousCursor() {
		return previousCursor;
	}

	public int getTotal() {
		return total;
	}

	public int getMyRank() {
		return myRank;
	}

	public String getMyScore() {
		return myScore;
	}

	public String getMyScoreTag() {
		return myScoreTag;
	}

	public long getMyOriginScore() {
		return myOriginScore;
	}

	public String getPeriodicalSummaryId() {
		return periodicalSummaryId;
	}

	public int getItemCount() {
		return itemCount;
	}

	/**
	 * Returns the held list itself, null until setUsers runs, so a caller that changes it changes
	 * this page.
	 */
	public ArrayList<KTUser> getUsers() {
		return users;
	}
}
