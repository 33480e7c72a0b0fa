/*
 * Tracks a stored single-sign-on account and how many security verifications it has left before it
 * is disabled for a day. consumeVerifyCount counts down, disable stamps the time and posts a
 * kt.sso.disabled notification, and save writes the whole object to LocalUserStore. toJson and
 * fromJSON carry the user, the disable time and the count.
 */
package com.elmetia.model;

import android.content.Context;

import com.lanvotec.config.Identifiable;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.login.LocalUserStore;

import org.json.JSONObject;

public class SsoUser implements Identifiable, JsonModel {

    public User user;
    public long disabledTime;
    /**
     * Starts at 2; reset and clearState restore it, and disable sets it to 0.
     */
    public int securityVerifyCount = 2;

    public SsoUser() {

    }

    public void disable(Context context, boolean saved) {
        // The stamped time is what isDisabledExpired, and through it fromJSON, measures the
        // disabled day from.
        disabledTime = System.currentTimeMillis();
        securityVerifyCount = 0;
        if (saved) {
            save(context);
        }
        Notification notification = new Notification("kt.sso.disabled");
        notification.obj = this;
        NotificationCenter.enqueueNotification(notification);
    }

    public boolean isDisabledExpired() {
        // disabled only 1 day
        return System.currentTimeMillis() > disabledTime + 86400000L;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            if (user != null) {
                json.put("user", user.toJson());
            }
            json.put("disabled_time", disabledTime);
            json.put("security_verify_count", securityVerifyCount);
        } catch (Exception e) {
            KTLog.d("KTSSOUser", "", e);
            json = null;
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject jsonObj, String cacheFile) {
        if (jsonObj != null) {
            user = new User();
            user.fromJSON(jsonObj.optJSONObject("user"), cacheFile);
            disabledTime = jsonObj.optLong("disabled_time");
            securityVerifyCount = jsonObj.optInt("security_verify_count");
            // Within a day of disabling, the count is forced to 0; after that, a stored 0 is
            // restored to 2. With disabled_time 0 the day has long passed, so the stored count is
            // kept unless it is 0.
            if (!isDisabledExpired()) {
                securityVerifyCount = 0;
            }
            if (isDisabledExpired() && securityVerifyCount == 0) {
                securityVerifyCount = 2;
            }
        }
    }

    public void reset(Context context) {
        securityVerifyCount = 2;
        disabledTime = 0;
        save(context);
    }

    public void consumeVerifyCount(Context context) {
        // From 2, the first call saves 1; the second reaches 0, then disables and saves.
        securityVerifyCount--;
        if (securityVerifyCount <= 0) {
            disable(context, true);
        } else {
            save(context);
        }
    }

    public int getSecurityVerifyCount() {
        return securityVerifyCount;
    }

    public void save(Context context) {
        LocalUserStore.addAccount(context, this);
    }

    public void clearState() {
        // Same as reset but without saving.
        securityVerifyCount = 2;
        disabledTime = 0;
    }

    @Override
    public String getId() {
        return user == null ? null : user.getId();
    }
}
