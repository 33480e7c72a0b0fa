/*
 * Chooses a JSONObject for model parsing, preferring one already parsed and falling back to
 * parsing text.
 */
package com.lanvotec.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the models.
 */
public class JsonHelper {

    /**
     * The object the model reads from: the given object, else the raw text parsed; null when
     * neither gives one.
     */
    public static JSONObject toJSONObject(String raw, JSONObject json) {
        if (json != null) {
            return json;
        }
        if (raw == null) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            // Text that is not a JSON object gives null rather than an exception, and is logged
            // only while the log is on.
            KTLog.d("JsonHelper", "not a JSON object", e);
            return null;
        }
    }
}
