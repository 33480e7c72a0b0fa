/*
 * Holds one answer under a reply, filled from a JSON object by fromJSON or the static parse, and
 * shown through the Draft interface. Its identity comes from replyAnswerId and its text from
 * content. The author and a target user are parsed as separate User objects.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.d.adapter.Draft;
import com.lanvotec.config.Identifiable;

import java.util.List;

import org.json.JSONObject;

public class Answer implements Identifiable, Draft, JsonModel {

    public long replyAnswerId;
    public long topicId;
    public long replyId;
    public String content;
    public long createTime;
    public User creator;
    public User targetUser;

    public Answer() {

    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public CharSequence getContent() {
        return getContent3();
    }

    @Override
    public List<String> getImagePaths() {
        return null;
    }

    @Override
    public User getTarget() {
        // The Draft target is the answer's author, not targetUser.
        return creator;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public Draft copy() {
        // An answer acts as its own copy, so callers get this same mutable instance back.
        return this;
    }

    @Override
    public Video getVideoInfo() {
        return null;
    }

    @Override
    public boolean isDeleted() {
        // An answer counts as deleted whenever its text is null or empty; it has no images or
        // video to fall back on.
        return TextUtils.isEmpty(content);
    }

    public static Answer parse(JSONObject json) {
        Answer answer = new Answer();
        // A null json leaves every field at its default, so the result has id "0" and reports
        // itself deleted.
        answer.fromJSON(json, null);
        return answer;
    }

    @Override
    public String getId() {
        return String.valueOf(replyAnswerId);
    }

    @Override
    public void fromJSON(JSONObject json, String cacheFile) {
        if (json != null) {
            this.replyId = json.optLong("reply_id");
            this.topicId = json.optLong("topic_id");
            this.content = json.optString("content");
            this.replyAnswerId = json.optLong("reply_answer_id");
            JSONObject profileJson = json.optJSONObject("creator");
            if (profileJson != null) {
                creator = User.parse(profileJson);
            }
            JSONObject targetJson = json.optJSONObject("target_user");
            if (targetJson != null) {
                targetUser = User.parse(targetJson);
            }
            this.createTime = json.optLong("create_time");
        }
    }

    public String getContent3() {
        return content;
    }

}
