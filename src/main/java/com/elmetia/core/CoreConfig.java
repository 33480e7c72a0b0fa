/*
 * Static flags set from many places sit alongside a lazily created singleton that holds window and
 * player state. setFrameShowing turns changes of frameShowing into notifications only on a real
 * transition. The video player count is synchronized on the instance and never drops below zero.
 * Rewards reach the game through its handler, and deeplinks through an intent limited to the app's
 * own package.
 */
package com.elmetia.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.elmetia.model.MessageItem;
import com.elmetia.model.Reply;
import com.elmetia.model.User;
import com.elmetia.open.ElmeTia;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KTPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the SDK meets the game: whether the community window shows, the rewards and deeplinks
 * handed to the game, the game picked from a message, and the state of the player's use of the
 * window (a video playing, a share running).
 */
public class CoreConfig {

	/**
	 * Whether the community window takes the touches of the game's screen.
	 */
	public static class WindowSettings {
		/**
		 * Writes the outer static consumeFrameTouches, so every holder of the shared instance
		 * changes the same flag.
		 */
		public void setEnabled(boolean enabled) {
			consumeFrameTouches = enabled;
		}
	}

	private static CoreConfig instance;
	private static final WindowSettings windowSettings = new WindowSettings();

	/** The window takes the touches of the screen, so none reach the game below it. */
	public static boolean consumeFrameTouches = true;
	/** The welcome toast after a login. */
	public static boolean showWelcomeToast = true;
	/** Messages and replies that came while the message box was closed. */
	public static final List<MessageItem> pendingMessages = new ArrayList<MessageItem>();
	public static final List<Reply> pendingReplies = new ArrayList<Reply>();
	/** 1 while the player acts in the window (a page came to the top). */
	public static int userState;
	/** A share handed to another app has not come back yet. */
	public static boolean shareInProgress;

	public boolean frameShowing;
	/** How many video players of the window are open; the game keeps its sound down meanwhile. */
	public int videoPlayers;
	/** The game a message asked to open, until a page of the window shows again (null). */
	public String pendingGameId;

	/**
	 * Created lazily under the class lock, so concurrent first calls get one instance.
	 */
	public static synchronized CoreConfig getInstance() {
		if (instance == null) {
			instance = new CoreConfig();
		}
		return instance;
	}

	public static WindowSettings getWindowSettings() {
		return windowSettings;
	}

	public static void setUserState(int state) {
		userState = state;
	}

	public static void setShareInProgress(boolean inProgress) {
		shareInProgress = inProgress;
	}

	/**
	 * The window opened or closed; an opening is posted as "kt.mainwindow.open", a closing as
	 * "elmetia.window.closed".
	 */
	public void setFrameShowing(boolean showing) {
		// Only a change posts: calling again with the current value posts nothing.
		boolean opened = showing && !frameShowing;
		boolean closed = !showing && frameShowing;
		frameShowing = showing;
		if (opened) {
			NotificationCenter.postNotification("kt.mainwindow.open");
		} else if (closed) {
			NotificationCenter.postNotification("elmetia.window.closed");
		}
	}

	/**
	 * Hands a claimed reward to the game: message 1 of the game's handler (ElmeTia.gameHandler),
	 * with the reward as obj.
	 */
	public void dispatchReward(ElmeTia.Reward reward) {
		// The reward is dropped silently when the game has set no handler.
		if (ElmeTia.gameHandler != null) {
			ElmeTia.gameHandler.obtainMessage(1, reward).sendToTarget();
		}
	}

	/**
	 * Opens a deeplink of the game: the game's own activity that takes the link's address.
	 */
	public void openDeeplink(String link) {
		if (TextUtils.isEmpty(link)) {
			return;
		}
		Context context = AppContext.getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Limiting the intent to the app's own package means only the game's activities can take
		// the link.
		intent.setPackage(context.getPackageName());
		// This flag lets the start work from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// When no activity matches, the exception is logged and ignored.
			context.startActivity(intent);
		} catch (Exception e) {
			KTLog.e("CoreConfig", "no activity of the game opens " + link, e);
		}
	}

	public void setPendingGameId(String gameId) {
		pendingGameId = gameId;
	}

	public synchronized void enterVideoPlayer() {
		videoPlayers++;
	}

	public synchronized void exitVideoPlayer() {
		// Extra exits are ignored, so the count never goes negative.
		if (videoPlayers > 0) {
			videoPlayers--;
		}
	}

	/**
	 * Keeps which channel the user last logged in with, under the user's id.
	 */
	public void recordLoginChannel(User user, String channel) {
		if (user == null || TextUtils.isEmpty(user.userId)) {
			return;
		}
		// The key is per user, so user 42 uses kt_login_channel_42; a later login overwrites the
		// stored channel.
		KTPreferences.putString(AppContext.getContext(), "kt_login_channel_" + user.userId, channel);
	}
}
