/*
 * Base for configuration entries read from JSON. fromJSON stores code and params, then calls the
 * two empty hooks in a fixed order, so a subclass's hooks can already read values through param.
 * isValid needs only a non-empty code.
 */
package com.elmetia.promotion;

import org.json.JSONObject;

/**
 * An entry of the ad configuration (a strategy or an ad network): its code and its "params"
 * object, e.g. {"code":"min_interval","params":{"time":10}}. fromJSON reads both, then runs
 * loadParams and loadConfig, where subclasses read their values.
 */
public abstract class KTPromoteConfigurable {
    public String code;
    protected JSONObject params;

    /**
     * A null json leaves the entry as it was.
     */
    public void fromJSON(JSONObject json) {
        if (json == null) {
            return;
        }
        code = json.optString("code");
        // optJSONObject gives null when params is missing or not an object; param then returns its
        // default for every key.
        params = json.optJSONObject("params");
        loadParams();
        loadConfig();
    }

    protected void loadParams() {
    }

    protected void loadConfig() {
    }

    public boolean isValid() {
        return code != null && code.length() > 0;
    }

    /**
     * The parameter's value, or def when the entry has no such parameter.
     */
    protected int param(String key, int def) {
        return params == null ? def : params.optInt(key, def);
    }

    protected String param(String key, String def) {
        return params == null ? def : params.optString(key, def);
    }
}
