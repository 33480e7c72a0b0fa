/*
 * Reads back the encrypted JSON that LoginEvent.send stored and keeps only its type and game user
 * id.
 */
package com.elmetia.login;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.util.CryptoUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KTPreferences;

import org.json.JSONObject;

/**
 * The last login of the game's synced account, kept by LoginEvent.send: state is the event's type
 * (4: a game user login, which the login page offers to repeat).
 */
public class LoginSyncInfo {
	/**
	 * Package-private so that LoginEvent writes under the same key.
	 */
	static final String PREFS_KEY = "kt_login_sync";

	public int state;
	public String gameUserId;

	/**
	 * Null when no login event was kept.
	 */
	public static LoginSyncInfo load(Context context) {
		String content = KTPreferences.getPreferences(context).getString(PREFS_KEY, null);
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(CryptoUtil.decrypt(content, LocalUserStore.getCryptoKey()));
			LoginSyncInfo info = new LoginSyncInfo();
			// optInt gives 0 when "type" is missing, and optString gives an empty string when
			// game_user_id was left out because it was null at send time.
			info.state = json.optInt("type");
			info.gameUserId = json.optString("game_user_id");
			return info;
		} catch (Exception e) {
			// A text that cannot be decrypted or parsed counts as no event, so load returns null.
			KTLog.e("LoginSyncInfo", "load failed", e);
		}
		return null;
	}
}
