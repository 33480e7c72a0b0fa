/*
 * Converts an image message's media to and from the JSON text kept in extra_data and sent as
 * content. fromJSON fills only the uploaded fields; path is set by the callers.
 */
package com.elmetia.chat;

import com.elmetia.model.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The image of an image message (type 2): path is the local file still to upload, url the
 * uploaded image, with its size.
 */
public class MediaImage implements JsonModel {
    public String path;
    public String url;
    public String thumbUrl;
    public int width;
    public int height;

    @Override
    public void fromJSON(JSONObject json, String jsonStr) {
        if (json != null) {
            // Absent keys give null urls and zero sizes; thumb uses a literal key, the others
            // KTChatConfig's.
            url = json.optString(KTChatConfig.KEY_URL, null);
            thumbUrl = json.optString("thumb", null);
            width = json.optInt(KTChatConfig.KEY_UPLOAD_IMAGE_WIDTH);
            height = json.optInt(KTChatConfig.KEY_UPLOAD_IMAGE_HEIGHT);
        }
    }

    /**
     * The image as a message carries it; the local path stays on this device.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // put drops a null value, and fromJSON reads the missing key back as null, so null
            // urls survive the round trip.
            json.put(KTChatConfig.KEY_URL, url);
            json.put("thumb", thumbUrl);
            json.put(KTChatConfig.KEY_UPLOAD_IMAGE_WIDTH, width);
            json.put(KTChatConfig.KEY_UPLOAD_IMAGE_HEIGHT, height);
        } catch (JSONException e) {
        }
        return json;
    }
}
