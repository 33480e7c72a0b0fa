/*
 * Ties the SDK together for the game. init sets up shared state and services in order, registers
 * two observers on NotificationCenter and asks the server for the game's configuration. The
 * observers react to window openings, logins, and the activity's pauses and resumes. show, dismiss
 * and isShowing hand over to PanelController. gameHandler is the channel back to the game and is
 * stored first in init.
 */
package com.elmetia.open;

import android.app.Activity;
import android.os.Handler;

import com.elmetia.analytics.Analytics;
import com.elmetia.analytics.uma.PromotionLogger;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.MessageIdManager;
import com.elmetia.core.page.PanelController;
import com.elmetia.friends.FriendEventListener;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameConfig;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.network.request.RequestManager;
import com.elmetia.promotion.KTPromotionAnalytics;
import com.elmetia.support.PromoteDialogs;
import com.elmetia.support.SoundManager;
import com.elmetia.tagging.Tagging;
import com.lanvotec.config.CacheConfig;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The SDK's entry point for the game: shows and dismisses the community window (the panel of
 * tabs that PanelController builds in a PopupDialog) and tells whether it is showing.
 */
public class ElmeTia {

	/**
	 * A claimed reward handed to the game: the message it came with, the player it is for and its
	 * items.
	 */
	public static class Reward {
		public String messageId;
		public String ktUserId;
		public String gameUserId;
		public ArrayList<KTRewardItem> items;
	}

	/**
	 * The game's handler of the SDK's news: an empty message 0 when the window closed after the
	 * player's friends changed (FriendEventListener), message 1 with a claimed Reward as obj.
	 */
	public static Handler gameHandler;

	/**
	 * Looks, at each opening of the window and at each login, for what a logged-in player has new:
	 * the message box (its badge 1 and newest message) and friend requests (badge 4).
	 */
	static final Observer newsChecker = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Logged-out players get no check.
			if (LoginManager.isLoggedIn()) {
				MessageIdManager.getInstance().check();
				// Only the answer's total is read: any pending request lights badge 4 and none
				// clears it. A failed request leaves the badge as it was.
				FriendApi.listFriendRequests(0, 1, 0, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
						if (success) {
							Badges.setBadge(4, ((ListResponseSpec) result).total > 0);
						}
					}
				});
			}
		}
	};

	/**
	 * The game's activity going to the background and back: the analytics uploader sends what it
	 * holds, and Tagging reports the time of use with the events it holds.
	 */
	static final Observer activityObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Registered for resume and pause only, so any other name that reaches here is a
			// pause.
			if (((Notification) data).matchesName("kt.activity.resume")) {
				Analytics.onResume(AppContext.getContext());
			} else {
				Analytics.onPause(AppContext.getContext());
				Tagging.reportUsage(AppContext.getContext());
			}
		}
	};

	/**
	 * Starts the SDK for the game's activity with the game's app key and secret: applies the
	 * configuration kept from the last start, starts the SDK's services, then fetches the game's
	 * configuration from the server (game/config), applies it and keeps it for the next start,
	 * and starts the tagging of its data_stats. The ads' impressions and clicks are logged
	 * (PromotionLogger), and the game's pause and resume reach the analytics. The game's handler
	 * gets the SDK's news.
	 */
	public static void init(final Activity activity, String appKey, String appSecret, Handler gameHandler) {
		// Stored first, so the FriendEventListener registered below gets the same handler the
		// field holds.
		ElmeTia.gameHandler = gameHandler;
		AppContext.init(activity, appKey, appSecret);
		CacheConfig.init(activity);
		SoundManager.init(activity);
		// The configuration kept from the last start is applied before the server answers, so the
		// SDK runs on it until game/config returns. If that call fails, the kept configuration
		// stays in use.
		GameConfig.loadFromPrefs(activity);
		LoginManager.initialize(activity);
		PromoteDialogs.registerObservers(activity);
		FriendEventListener.registerObservers(gameHandler);
		NotificationCenter.addObserver(newsChecker, "kt.mainwindow.open");
		NotificationCenter.addObserver(newsChecker, "kt.login");
		Analytics.start(activity);
		KTPromotionAnalytics.setLogger(new PromotionLogger());
		NotificationCenter.addObserver(activityObserver, "kt.activity.resume");
		NotificationCenter.addObserver(activityObserver, "kt.activity.pause");
		Tagging.setAppKey(activity, appKey);
		Tagging.start(activity);
		// If LoginManager reports a login by now, this request carries that player's user_token.
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/config"), false,
				new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean success, Object successModel,
							Object failureModel) {
						if (success) {
							// The answer is the raw JSONObject, since no success type is set. It
							// is applied from its text and then saved, so the next start loads the
							// same configuration from prefs.
							GameConfig.applyConfig(successModel.toString(), 1);
							GameConfig.saveToPrefs(activity);
							if (GameConfig.statsConfig != null) {
								// Tagging is configured only when the configuration holds stats
								// settings, and it gets the game id as text.
								Tagging.applyConfig(activity, GameConfig.statsConfig, String.valueOf(GameConfig.gameId), null);
							}
						}
					}
				});
		request.addParameter("app_key", appKey);
		// Its tag is not kept, so this request cannot be cancelled later.
		RequestManager.sendRequest(request);
	}

	/**
	 * Opens the community window on its default tab, on the main thread, when the SDK is enabled,
	 * the network is up and the game's configuration is loaded.
	 */
	public static void show() {
		PanelController.showEmpty();
	}

	/**
	 * Closes the community window, on the main thread.
	 */
	public static void dismiss() {
		PanelController.postDismiss();
	}

	public static boolean isShowing() {
		// The window counts as showing exactly while PanelController holds an active panel.
		return PanelController.activePanel != null;
	}

	/**
	 * Whether the SDK's service is switched on for this game: the portal's configuration is loaded
	 * and enables it.
	 */
	public static boolean isEnabled() {
		return GameConfig.isEnabled();
	}
}
