/*
 * Turns a Topic into a short chat-message record that can be written to and read back from a
 * database row. The Topic constructor picks the text, one image or a video url plus its thumbnail,
 * and the creator's id, nickname and avatar. toContentValues and loadFromCursor then carry those
 * eight string fields. isValid accepts only records that have both an id and a creator id.
 */
package com.elmetia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanvotec.config.Identifiable;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.AppContext;
import com.elmetia.sdk.R;

/**
 * Cached chat message built from a Topic; the columns written by toContentValues must match the
 * names read in loadFromCursor.
 */
public class ChatMessage implements Identifiable, DbEntity {
    /**
     * Shared by every instance and mutable; a change affects only messages built afterwards.
     */
    public static int maxContentLength = 100;
    public String id;
    public String title;
    public String content;
    public String image;
    public String video;
    public String creatorUserId;
    public String creatorAvatar;
    public String creatorNickname;

    public ChatMessage() {

    }

    public ChatMessage(Topic topic) {
        this.id = String.valueOf(topic.topicId);
        if (!TextUtils.isEmpty(topic.title)) {
            this.title = topic.title;
        }
        if (!TextUtils.isEmpty(topic.content)) {
            // Text of 100 characters or more is cut to its first 100, so a 250-character topic
            // keeps characters 0 to 99.
            if (topic.content.length() < maxContentLength) {
                this.content = topic.content;
            } else {
                this.content = topic.content.substring(0, maxContentLength);
            }
        } else {
            // A topic without text gets a bracketed placeholder read from the string resources.
            this.content = "[" + AppContext.getContext().getString(R.string.kt_tip_chattype_image) + "]";
        }
        if (topic.images != null && !topic.images.isEmpty()) {
            this.image = topic.images.get(0);
        }
        if (topic.creator != null) {
            this.creatorNickname = topic.creator.nickname;
            this.creatorAvatar = topic.creator.headUrl;
            this.creatorUserId = topic.creator.userId;
        }
        // For a video topic the thumbnail replaces the image chosen above, and the video url is
        // taken from the list position given by AppConfig2.videoUrlIndex.
        if (topic.video != null && topic.video.urls != null && !topic.video.urls.isEmpty()) {
            this.video = topic.video.urls.get(AppConfig2.videoUrlIndex).url;
            this.image = topic.video.thumbnailUrl;
        }
    }

    @Override
    public String getId() {
        // A null id comes back as the text "null" here.
        return String.valueOf(id);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", this.title);
        values.put("content", this.content);
        values.put("image", this.image);
        values.put("video", this.video);
        values.put("creator_nickname", this.creatorNickname);
        values.put("creator_avatar", this.creatorAvatar);
        values.put("creator_userid", this.creatorUserId);
        return values;
    }

    @Override
    public void loadFromCursor(Cursor c) {
        this.id = c.getString(c.getColumnIndex("id"));
        this.title = c.getString(c.getColumnIndex("title"));
        this.content = c.getString(c.getColumnIndex("content"));
        this.image = c.getString(c.getColumnIndex("image"));
        this.video = c.getString(c.getColumnIndex("video"));
        this.creatorNickname = c.getString(c.getColumnIndex("creator_nickname"));
        this.creatorAvatar = c.getString(c.getColumnIndex("creator_avatar"));
        this.creatorUserId = c.getString(c.getColumnIndex("creator_userid"));
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(this.id) && !TextUtils.isEmpty(this.creatorUserId);
    }

    public String getSummary() {
        // An empty title falls back to the content, which the Topic constructor always sets.
        return TextUtils.isEmpty(this.title) ? this.content : this.title;
    }

}
