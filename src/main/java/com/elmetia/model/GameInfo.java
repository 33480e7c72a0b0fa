/*
 * Holds one game's id, name, description, icon url and download url, read from a JSON object by
 * fromJSON; any missing key becomes an empty string.
 */
package com.elmetia.model;

import com.lanvotec.config.Identifiable;

import org.json.JSONObject;

public class GameInfo implements Identifiable, JsonModel {

    public String id;
    public String name;
    public String description;
    public String iconUrl;
    public String downloadUrl;

    public GameInfo() {

    }

    @Override
    public String getId() {
        // The id is whatever string the JSON held, empty when absent.
        return id;
    }

    @Override
    public void fromJSON(JSONObject jsonObj, String cacheFile) {
        this.id = jsonObj.optString("id");
        this.name = jsonObj.optString("name");
        this.description = jsonObj.optString("description");
        this.iconUrl = jsonObj.optString("icon_url");
        this.downloadUrl = jsonObj.optString("download_url");
    }
}
