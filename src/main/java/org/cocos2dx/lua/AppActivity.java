package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.benmangguo.battleship.R;
import com.elmetia.core.PermissionCallback;
import com.elmetia.open.ElmeTia;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanvotec.notification.NotificationCenter;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the engine's activity, with the game's Java services started beside it.
 */
public class AppActivity extends Cocos2dxActivity {

	public static AppActivity gameActivity;
	public static boolean isVisible = false;
	public static AppEventsLogger fbLogger;
	public static GoogleApiClient mGoogleApiClient;

	private BMGFacebook facebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameActivity = this;
		DeviceInfo.init();
		DataUtils.initGameSettings();
		new DeviceUuidFactory(this);
		facebook = new BMGFacebook(this);
		fbLogger = AppEventsLogger.newLogger(this);
		mGoogleApiClient = new GoogleApiClient.Builder(this).build();
		ElmeTia.init(this, getString(R.string.elmetia_app_key), getString(R.string.elmetia_app_secret));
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
		if (GPBilling.mHelper != null && GPBilling.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		facebook.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (!PermissionCallback.dispatch(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public static boolean checkPlayServices() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(gameActivity) == ConnectionResult.SUCCESS;
	}

	/** Offers to install or enable Google Play services where the device lacks them. */
	public void ensureEnablePlayServices() {
		if (!checkPlayServices()) {
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
		}
	}

	/** Signs the player in to Play Games. */
	public static void loginGameCenter() {
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}

	/** The device's total memory, in bytes. */
	public String getMemorySize() {
		return String.valueOf(DeviceInfo.getTotalMem());
	}
}
