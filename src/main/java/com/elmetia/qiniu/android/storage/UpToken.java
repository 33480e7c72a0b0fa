/*
 * Parses an upload token made of three colon-separated parts. The third part is decoded from
 * URL-safe Base64 as a JSON policy, and the object keeps the raw token together with the policy's
 * returnUrl.
 */
package com.elmetia.qiniu.android.storage;

import com.elmetia.qiniu.android.utils.UrlSafeBase64;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpToken {
    public final String token;
    public String returnUrl = null;

    public UpToken(JSONObject json, String token) {
        // optString gives an empty string when the key is absent, and hasReturnUrl treats that as
        // no URL.
        this.returnUrl = json.optString("returnUrl");
        this.token = token;
    }

    public boolean hasReturnUrl() {
        return !returnUrl.equals("");
    }

    /**
     * Returns null for a null token, for a token that does not split into exactly three parts, for
     * a policy that is not valid JSON, or when the policy lacks a non-empty scope or a non-zero
     * deadline.
     */
    public static UpToken parse(String token) {
        UpToken uptoken = null;
        String[] items;
        try {
            items = token.split(":");
        } catch (Exception e) {
            return null;
        }

        if (items.length != 3) {
            return null;
        }

        byte[] policyData = UrlSafeBase64.decode(items[2]);

        JSONObject json;
        try {
            json = new JSONObject(new String(policyData));
        } catch (JSONException e) {
            return null;
        }

        String scop = json.optString("scope");
        if (scop.equals("")) {
            return null;
        }

        int deadline = json.optInt("deadline");
        if (deadline == 0) {
            return null;
        }

        uptoken = new UpToken(json, token);
        return uptoken;
    }

    @Override
    public String toString() {
        return token;
    }
}
