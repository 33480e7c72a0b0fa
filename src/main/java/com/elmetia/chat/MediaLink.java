/*
 * Builds a link card either from a picked topic through setTopic or from JSON text through
 * fromJSON, and writes it back with toJSON. Both JSON methods use the same keys, so a card
 * survives the round trip through KTChatMessage.mediaData and readMedia.
 */
package com.elmetia.chat;

import com.elmetia.model.ChatMessage;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Topic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The card of a link message (type 10), e.g. a shared topic: title, content and image shown, and
 * the link it opens (linkType and linkTarget, as "topic" and the topic id, with linkParams; or a
 * url). displayMode 1 marks a video.
 */
public class MediaLink implements JsonModel {
    public String title;
    public String content;
    public String imageUrl;
    public String url;
    public int displayMode;
    public String linkType;
    public String linkTarget;
    public ArrayList<String> linkParams;

    /**
     * Fills the card from a topic picked to share: a Topic, or the ChatMessage summary of a
     * recently viewed one.
     */
    public void setTopic(Object obj) {
        // Any other object leaves the card unchanged.
        if (obj instanceof Topic) {
            Topic topic = (Topic) obj;
            title = topic.title;
            content = topic.content;
            imageUrl = topic.coverUrl;
            // Without a cover, the first topic image is used instead; with neither, imageUrl stays
            // null.
            if (imageUrl == null && topic.images != null && !topic.images.isEmpty()) {
                imageUrl = topic.images.get(0);
            }
            url = topic.url;
            // Any video on the topic makes this a video card (1); otherwise 0.
            displayMode = topic.video != null ? 1 : 0;
            linkType = "topic";
            // The numeric topic id becomes text; for example, 305 gives "305".
            linkTarget = String.valueOf(topic.topicId);
        } else if (obj instanceof ChatMessage) {
            // a recently viewed topic, as its summary keeps it
            ChatMessage recent = (ChatMessage) obj;
            title = recent.title;
            content = recent.content;
            // Unlike the Topic branch, url is not set here, so any earlier value stays.
            imageUrl = recent.image;
            displayMode = recent.video != null ? 1 : 0;
            linkType = "topic";
            linkTarget = recent.id;
        }
    }

    @Override
    public void fromJSON(JSONObject json, String jsonStr) {
        if (json != null) {
            title = json.optString(KTChatConfig.KEY_TITLE, null);
            content = json.optString(KTChatConfig.KEY_CONTENT, null);
            imageUrl = json.optString("image", null);
            url = json.optString(KTChatConfig.KEY_URL, null);
            displayMode = json.optInt(KTChatConfig.KEY_IS_VIDEO);
            linkType = json.optString(KTChatConfig.KEY_IS_DEEPLINK, null);
            linkTarget = json.optString(KTChatConfig.KEY_IS_TARGET, null);
            JSONArray params = json.optJSONArray(KTChatConfig.KEY_IS_PARAMS);
            // linkParams is replaced only when the array is present, so a missing key keeps an
            // earlier list.
            if (params != null) {
                linkParams = new ArrayList<String>();
                for (int i = 0; i < params.length(); i++) {
                    linkParams.add(params.optString(i));
                }
            }
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // put drops null values, and fromJSON reads a missing key back as null, so null fields
            // come back as null.
            json.put(KTChatConfig.KEY_TITLE, title);
            json.put(KTChatConfig.KEY_CONTENT, content);
            json.put("image", imageUrl);
            json.put(KTChatConfig.KEY_URL, url);
            json.put(KTChatConfig.KEY_IS_VIDEO, displayMode);
            json.put(KTChatConfig.KEY_IS_DEEPLINK, linkType);
            json.put(KTChatConfig.KEY_IS_TARGET, linkTarget);
            // A null list leaves the key out, and fromJSON then leaves linkParams as it was.
            if (linkParams != null) {
                json.put(KTChatConfig.KEY_IS_PARAMS, new JSONArray(linkParams));
            }
        } catch (JSONException e) {
        }
        return json;
    }
}
