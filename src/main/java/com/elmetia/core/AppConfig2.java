/*
 * Process-wide static state that pages read and write, set when the class loads and never reset
 * here. The lists are final, so callers change their contents instead of replacing them. timezone
 * is fixed at class load from the raw offset, which leaves out daylight saving, and integer
 * division truncates toward zero: UTC+5:30 gives 5 and UTC−3:30 gives −3.
 */
package com.elmetia.core;

import com.elmetia.model.MessageItem;
import com.elmetia.model.SearchSuggestion;
import com.lanvotec.config.Identifiable;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The SDK's state of this run: the recent lists (the most recent entry last, see
 * ToastUtil.addRecentItem), times of the last actions, and choices the pages keep while the
 * game runs.
 */
public class AppConfig2 {
	/** Topics the player opened, as ChatMessage rows. */
	public static final List<Identifiable> recentTopics = new ArrayList<Identifiable>();
	/** Users whose profile the player opened, as UserRecord rows. */
	public static final List<Identifiable> recentUsers = new ArrayList<Identifiable>();
	/** Keywords the player searched topics with. */
	public static final List<SearchSuggestion> recentTopicSearches = new ArrayList<SearchSuggestion>();
	/** The newest message of the message box, shown on the conversation list. */
	public static final List<MessageItem> recentMessages = new ArrayList<MessageItem>();

	/** When the game (and the SDK) started, and when the main window was last opened. */
	public static long startTime = System.currentTimeMillis();
	/**
	 * Stays 0 until an opening is recorded.
	 */
	public static long mainWindowOpenTime;
	/** When the last verification email was sent; another one waits five minutes. */
	public static long lastEmailSendTime;
	/** The device's offset from UTC in hours, sent with the analytics events. */
	public static int timezone = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);

	/** The soft keyboard's height, once measured; the emoji panel takes its place. */
	public static int savedKeyboardHeight;
	/** The chosen video definition, an index into a video's urls. */
	public static int videoUrlIndex;
	/** Video signatures: chosen when posting a video, shown while it plays. */
	public static boolean videoSignatureEnabled;
}
