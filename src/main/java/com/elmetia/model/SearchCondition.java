/*
 * Reads a search type and keyword from JSON; missing keys become empty strings.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class SearchCondition implements JsonModel {
    public String type;
    public String keyword;

    @Override
    public void fromJSON(JSONObject jsonObj, String cacheFile) {
        type = jsonObj.optString("type");
        keyword = jsonObj.optString("keyword");
    }
}
