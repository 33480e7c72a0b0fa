/*
 * Parses a response body as JSON for KTNetDefaultDispatcher, which calls it as the request's MIME
 * parser. The result is an object or an array, and anything else gives null. One shared instance
 * is created lazily under the class lock.
 */
package com.lanvotec.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads a response body as JSON: a JSONObject or JSONArray, or null when the body is not JSON.
 */
public class KTNetJSONParser {
    private static KTNetJSONParser instance;

    public static synchronized KTNetJSONParser getInstance() {
        if (instance == null) {
            instance = new KTNetJSONParser();
        }
        return instance;
    }

    public Object parse(KTNetResponse response) {
        String text = response.getText();
        if (text == null) {
            return null;
        }
        try {
            // nextValue reads only the first JSON value, so text after it is not looked at.
            Object value = new JSONTokener(text).nextValue();
            // A body whose top-level value is a string, number, boolean or JSON null gives null,
            // just as invalid text does.
            return value instanceof JSONObject || value instanceof JSONArray ? value : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
