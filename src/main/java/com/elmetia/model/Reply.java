/*
 * Holds one reply to a topic, parsed from JSON by fromJSON or the static parse, together with its
 * author, images, nested answers and the topic it belongs to. Through the Draft interface it
 * offers its text, images and author for display, and its copy is the parent topic. Like and
 * dislike counts and the liked and reported markers are kept as plain ints.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.d.adapter.Draft;
import com.lanvotec.config.Identifiable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reply implements Identifiable, Draft, JsonModel {

    public long replyId;
    public long topicId;
    public String content;
    public long createTime;
    public boolean topped;
    public boolean locked;
    public User creator;
    public ArrayList<String> images;
    public ArrayList<Answer> answers;
    public int liked;
    public int reported;
    public Topic topic;
    public int dislikeCount;
    public int likeCount;
    public int answerMore;
    public User extraCreator;
    public long extraTime;

    public Reply() {

    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public CharSequence getContent() {
        return getContent2();
    }

    @Override
    public List<String> getImagePaths() {
        return images;
    }

    @Override
    public User getTarget() {
        return creator;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public Draft copy() {
        // Returns the nested topic rather than a copy of the reply, and null when the JSON carried
        // no topic object.
        return topic;
    }

    @Override
    public Video getVideoInfo() {
        return null;
    }

    @Override
    public boolean isDeleted() {
        // A reply counts as deleted only when its text, its images and its nested topic are all
        // absent.
        return TextUtils.isEmpty(content)
               && (images == null || images.isEmpty())
               && topic == null;
    }

    public boolean isNormal() {
        return !topped && !locked;
    }

    public static Reply parse(JSONObject json) {
        Reply reply = new Reply();
        reply.fromJSON(json, null);
        return reply;
    }

    @Override
    public String getId() {
        return String.valueOf(replyId);
    }

    @Override
    public void fromJSON(JSONObject json, String c) {
        if (json != null) {
            this.replyId = json.optLong("reply_id");
            this.topicId = json.optLong("topic_id");
            this.content = json.optString("content");
            JSONObject profileJson = json.optJSONObject("creator");
            if (profileJson != null) {
                creator = User.parse(profileJson);
            }
            this.topped = json.optInt("topped") < 0;
            this.locked = json.optInt("locked") > 0;
            this.createTime = json.optLong("create_time");

            this.likeCount = json.optInt("like_count");
            this.dislikeCount = json.optInt("dislike_count");

            this.answerMore = json.optInt("answer_more");
            JSONArray imageArray = json.optJSONArray("images");
            // The images list is always created, empty when the array is missing, so after parsing
            // a non-null json getImagePaths does not return null.
            int imageSize = imageArray == null ? 0 : imageArray.length();
            images = new ArrayList<String>();
            for (int index = 0; index < imageSize; index++) {
                JSONObject image = imageArray.optJSONObject(index);
                // Unlike Topic, empty url strings are kept, so list positions match the JSON
                // array.
                String imagePath = image.optString("url");
                images.add(imagePath);
            }
            JSONArray answerArray = json.optJSONArray("answers");
            // answers stays null when the key is absent, and becomes an empty list when the array
            // is empty.
            if (answerArray != null) {
                answers = new ArrayList<Answer>();
                for (int index = 0; index < answerArray.length(); index++) {
                    Answer answer = new Answer();
                    JSONObject answerObj = answerArray.optJSONObject(index);
                    answer = Answer.parse(answerObj);
                    answers.add(answer);
                }
            }

            JSONObject topicObj = json.optJSONObject("topic");
            if (topicObj != null) {
                topic = Topic.parse(topicObj);
            }
            // Kept as raw ints, so any value the server sends passes through unchanged.
            liked = json.optInt("is_liked");
            reported = json.optInt("is_reported");
        }
    }

    public String getContent2() {
        return content;
    }

}
