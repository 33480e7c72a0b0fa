/*
 * Extends the Cocos2d-x activity. onCreate records the static instance and starts the device,
 * settings, analytics, Play services and community services. Resume and pause toggle isVisible and
 * post NotificationCenter events. Activity and permission results go first to billing and to the
 * permission dispatcher, and only then to the defaults. Community news arrives on a main-looper
 * handler and is forwarded to Lua global functions.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.benmangguo.battleship.R;
import com.elmetia.core.PermissionCallback;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanvotec.notification.NotificationCenter;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity: the engine's activity, with the game's Java services started beside it.
 */
public class AppActivity extends Cocos2dxActivity {

	/**
	 * This is set in onCreate, and checkPlayServices reads it, so it is null before the first
	 * onCreate.
	 */
	public static AppActivity gameActivity;
	public static boolean isVisible = false;
	public static AppEventsLogger fbLogger;
	public static GoogleApiClient mGoogleApiClient;

	private BMGFacebook facebook;

	/**
	 * The game's handler of the community SDK's news, handed to the game's Lua scripts: the
	 * player's friends changed (message 0: onCommunityFriendsChanged), a reward was claimed
	 * (message 1, the ElmeTia.Reward: onCommunityReward with the reward as JSON).
	 */
	public static final Handler communityNews = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (message.what == 0) {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onCommunityFriendsChanged", "");
			} else if (message.what == 1) {
				// Message 1 must carry an ElmeTia.Reward in obj, or this cast fails.
				ElmeTia.Reward reward = (ElmeTia.Reward) message.obj;
				try {
					JSONArray items = new JSONArray();
					for (KTRewardItem item : reward.items) {
						// Each item becomes an object with type_id, value and name, and the whole
						// reward reaches Lua as one JSON string.
						items.put(new JSONObject().put("type_id", item.getTypeId()).put("value", item.getValue())
								.put("name", item.getName()));
					}
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onCommunityReward", new JSONObject()
							.put("msg_id", reward.messageId).put("kt_user_id", reward.ktUserId)
							.put("game_user_id", reward.gameUserId).put("items", items).toString());
				} catch (JSONException e) {
					// handleMessage cannot throw a checked exception, so a JSON failure surfaces
					// unchecked on the main thread.
					throw new IllegalStateException(e);
				}
			}
			// The result is true for every message, unknown codes included, so the Handler's own
			// handleMessage never runs.
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is recorded before the services start, so code reading gameActivity during
		// these calls sees this activity.
		gameActivity = this;
		DeviceInfo.init();
		DataUtils.initGameSettings();
		// Only the constructor's side effect is wanted: it fills DeviceUuidFactory.uuid.
		new DeviceUuidFactory(this);
		facebook = new BMGFacebook(this);
		fbLogger = AppEventsLogger.newLogger(this);
		mGoogleApiClient = new GoogleApiClient.Builder(this).build();
		// The SDK is handed communityNews, so its news is handled on the main looper.
		ElmeTia.init(this, getString(R.string.elmetia_app_key), getString(R.string.elmetia_app_secret), communityNews);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		NotificationCenter.postNotification("kt.activity.resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
		NotificationCenter.postNotification("kt.activity.pause");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the billing helper consumes the result, neither the engine nor the Facebook helper
		// sees it.
		if (GPBilling.mHelper != null && GPBilling.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		facebook.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request falls through to the platform only when no PermissionCallback took its
		// request code.
		if (!PermissionCallback.dispatch(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public static boolean checkPlayServices() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(gameActivity) == ConnectionResult.SUCCESS;
	}

	/** Offers to install or enable Google Play services where the device lacks them. */
	public void ensureEnablePlayServices() {
		// The install-or-enable flow starts only when availability is anything other than SUCCESS.
		if (!checkPlayServices()) {
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
		}
	}

	/** Signs the player in to Play Games. */
	public static void loginGameCenter() {
		// This connects only while the client is not already connected.
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}

	/** The device's total memory, in bytes. */
	public String getMemorySize() {
		return String.valueOf(DeviceInfo.getTotalMem());
	}
}
