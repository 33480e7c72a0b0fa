/*
 * Carries one text field read from the JSON content key; it has no identity, so getId returns
 * null.
 */
package com.elmetia.model;

import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

public class TextContent implements Identifiable, JsonModel {

    public String content;

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json, String cacheFile) {
        if (json != null) {
            content = json.optString("content");
        }
    }

}
