/*
 * Serializes the login's fields to JSON, encrypts the text with LocalUserStore's key and stores it
 * under LoginSyncInfo.PREFS_KEY, where LoginSyncInfo.load reads it back. Each send replaces the
 * event kept before.
 */
package com.elmetia.login;

import android.content.Context;

import com.lanvotec.util.CryptoUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KTPreferences;

import org.json.JSONObject;

/**
 * A login made while login sync is on. type: 1 sync request, 2 username or email and password,
 * 3 SNS, 4 game user, 5 phone, 6 email registration. send keeps it, encrypted, as the
 * LoginSyncInfo the login page reads.
 */
public class LoginEvent {
	public int type;
	public String gameUserId;
	public String username;
	public String password;
	public String phoneNumber;
	public String countryCode;
	public String email;
	public String snsName;
	public String snsUserId;

	public void send(Context context) {
		try {
			JSONObject json = new JSONObject();
			json.put("type", type);
			// JSONObject.put with a null value leaves the key out, so an unset field is absent
			// from the saved text.
			json.put("game_user_id", gameUserId);
			json.put("username", username);
			json.put("password", password);
			json.put("phone_number", phoneNumber);
			json.put("country_code", countryCode);
			json.put("email", email);
			json.put("sns_name", snsName);
			json.put("sns_user_id", snsUserId);
			KTPreferences.putString(context, LoginSyncInfo.PREFS_KEY,
					CryptoUtil.encrypt(json.toString(), LocalUserStore.getCryptoKey()));
		} catch (Exception e) {
			// On failure nothing is stored, and the event kept earlier stays.
			KTLog.e("LoginEvent", "send failed", e);
		}
	}
}
