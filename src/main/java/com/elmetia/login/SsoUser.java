/*
 * Saves and restores a single login record in the app preferences under kt_sso_login_user, as JSON
 * encrypted with LocalUserStore.getCryptoKey(). save writes the fields, and load reads them back
 * through parseContent. parseContent also accepts a record stored as plain Base64-encoded JSON.
 */
package com.elmetia.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.util.CryptoUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KTPreferences;

import org.json.JSONObject;

public class SsoUser {

    public int loginType;
    public String username;
    public String password;
    public String ssoToken;
    public String ssoSecret;
    public String gameUserId;
    public String nickname;
    public String email;
    public String phone;
    public String countryCode;

    /**
     * Returns null when nothing is stored or when decoding fails in both forms. Missing string
     * fields come back as empty strings and a missing loginType as 0, because optString and optInt
     * default to those values.
     */
    public static SsoUser load(Context context) {
        try {
            SharedPreferences pf = KTPreferences.getPreferences(context);
            String content = pf.getString("kt_sso_login_user", null);
            if (!TextUtils.isEmpty(content)) {
                JSONObject response = parseContent(content);
                SsoUser user = new SsoUser();
                user.loginType = response.optInt("loginType");
                user.username = response.optString("username");
                user.password = response.optString("password");
                user.ssoToken = response.optString("");
                user.ssoSecret = response.optString("");
                user.gameUserId = response.optString("gameUserId");
                user.nickname = response.optString("nickname");
                user.email = response.optString("email");
                user.phone = response.optString("phone");
                user.countryCode = response.optString("countryCode");
                return user;
            }
        } catch (Exception ex) {
            KTLog.e(SsoUser.class.getSimpleName(), "", ex);
        }
        return null;
    }

    public final void save(Context context) {
        try {
            // Null fields are not written, since org.json's put removes the key for a null value.
            // load then reads them back as empty strings.
            JSONObject data = new JSONObject();
            data.put("loginType", loginType);
            data.put("username", username);
            data.put("password", password);
            data.put("", ssoToken);
            data.put("", ssoSecret);
            data.put("gameUserId", gameUserId);
            data.put("nickname", nickname);
            data.put("email", email);
            data.put("phone", phone);
            data.put("countryCode", countryCode);
            String content = data.toString();
            content = CryptoUtil.encrypt(content, LocalUserStore.getCryptoKey());
            // Exceptions are only logged, so a failure before putString leaves the previously
            // stored value in place.
            KTPreferences.putString(context, "kt_sso_login_user", content);
        } catch (Exception ex) {
            KTLog.e(SsoUser.class.getSimpleName(), "", ex);
        }
    }

    /**
     * Tries decryption first. If that throws, the content is read as Base64 of UTF-8 JSON, and a
     * failure there propagates to load, which returns null.
     */
    private static JSONObject parseContent(String content) throws Exception {
        try {
            return new JSONObject(CryptoUtil.decrypt(content, LocalUserStore.getCryptoKey()));
        } catch (Exception ex) {
            return new JSONObject(new String(Base64.decode(content, Base64.DEFAULT), "utf-8"));
        }
    }
}
