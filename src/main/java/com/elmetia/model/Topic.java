/*
 * Holds one topic, a post with title, text, images, optional video, poll and text links, parsed
 * from JSON and presented through the Draft interface. fromJSON fills the fields in a fixed order
 * because later steps read earlier ones: the url feeds the image list, and the image list feeds
 * the video thumbnail. getContent layers link spans onto the text, and toJson writes a subset of
 * the fields back out. The nested TopicStatus and StyleOptions carry per-topic status and style
 * settings parsed from their own JSON objects.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.d.adapter.Draft;
import com.elmetia.d.adapter.TextLink;
import com.elmetia.core.AppContext;
import com.lanvotec.config.Identifiable;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic implements Identifiable, Draft, JsonModel {

    public String platform;
    public long topicId;
    /**
     * Seconds as sent by the server; createTimeMillis holds the same moment in milliseconds, and
     * modifyTime pairs with modifyTimeMillis the same way.
     */
    public long createTime;
    public long modifyTime;
    public boolean liked;
    public boolean reported;
    public boolean favorited;
    public boolean highlighted;
    /**
     * Set when the topped value is negative; isNormal treats it like locked.
     */
    public boolean demoted;
    public String url;
    public String shareUrl;
    public String content;
    public String title;
    public int likeCount;
    public int favoriteCount;
    public int replyCount;
    public boolean topped;
    public boolean locked;
    public User creator;
    public ArrayList<String> images;
    public long createTimeMillis;
    public long modifyTimeMillis;
    /**
     * Filled only by TopicStatus.applyTo, not by fromJSON.
     */
    public ArrayList<Reply> replies;
    /**
     * Set by fromJSON when share_reward is present and replaced by TopicStatus.applyTo.
     */
    public ShareReward shareReward;
    public int category;
    public String shareImageUrl;
    public String shareTitle;
    public String shareSummary;

    /**
     * A value of 2 makes fromJSON build a Video from style_opts.
     */
    public int style;
    public int styleValue;
    /**
     * Spans applied in order by getContent; null when extend_opts carried no links array.
     */
    public List<TextLink> links;
    public StyleOptions styleOptions;
    public Video video;
    public Poll vote;
    public int extraFlags;
    public String coverUrl;
    public String extraText;

    public Topic() {

    }

    /**
     * True only when the topic has no title, no content, no images and no video.
     */
    @Override
    public boolean isDeleted() {
        return TextUtils.isEmpty(title)
               && TextUtils.isEmpty(content)
               && (images == null || images.isEmpty())
               && video == null;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public CharSequence getContent() {
        CharSequence result;
        List<TextLink> links = getLinks();
        // With links present, the spans are layered over the text one after another, each link
        // wrapping the result of the previous one; the removed-topic message is used only when
        // there are no links.
        if (links != null && !links.isEmpty()) {
            CharSequence begin = this.content;
            for (TextLink link : links) {
                begin = link.applySpan(begin);
            }
            result = begin;
        } else if (isRemoved()) {
            // A topic with nothing to show displays the localized removed-content message instead
            // of null or empty text.
            result = AppContext.getContext().getString(R.string.kt_content_already_removed);
        } else {
            result = this.content;
        }

        return result;
    }

    @Override
    public List<String> getImagePaths() {
        return this.images;
    }

    @Override
    public User getTarget() {
        return this.creator;
    }

    @Override
    public long getCreateTime() {
        return this.createTime;
    }

    @Override
    public Draft copy() {
        return null;
    }

    @Override
    public Video getVideoInfo() {
        // Null unless the style was 2 when the topic was parsed.
        return this.video;
    }

    public List<TextLink>getLinks() {
        return links;
    }

    /**
     * Removed means no title, no content, no images and no video.
     */
    public boolean isRemoved() {
        return TextUtils.isEmpty(title)
               && TextUtils.isEmpty(content)
               && (getImagePaths() == null || getImagePaths().isEmpty())
               && video == null;
    }

    public static Topic parse(JSONObject jsonObject) {
        Topic topic = new Topic();
        // A null json leaves a blank topic with id 0.
        topic.fromJSON(jsonObject, null);
        return topic;
    }

    public boolean isNormal() {
        // Normal means neither locked nor demoted; topped does not count here.
        return !locked && !demoted;
    }

    @Override
    public void fromJSON(JSONObject json, String cache) {
        if (json != null) {
            this.platform = json.optString("platform");
            this.topicId = json.optLong("topic_id");
            // Falls back to click_value when topic_id is missing or 0, so such payloads still get
            // an id.
            if (this.topicId == 0) {
                this.topicId = json.optLong("click_value");
            }
            JSONObject profileJson = json.optJSONObject("creator");
            if (profileJson != null) {
                this.creator = User.parse(profileJson);
            }
            this.title = json.optString("title");
            // optString returns an empty string rather than null for a missing key, so this mainly
            // trims surrounding whitespace.
            if (this.title != null) {
                this.title = this.title.trim();
            }
            this.content = json.optString("content");
            this.likeCount = json.optInt("like_count");

            this.createTime = json.optLong("create_time");
            // Example: create_time 1500 seconds gives createTimeMillis 1500000.
            this.createTimeMillis = this.createTime * 1000;

            this.modifyTime = json.optLong("modify_time");
            this.modifyTimeMillis = this.modifyTime * 1000;

            // Accepts either a positive int or a JSON boolean true, so both 1 and true mark the
            // topic topped.
            this.topped = json.optInt("topped") > 0 || json.optBoolean("topped");
            // A negative topped value such as -1 marks the topic demoted instead and leaves topped
            // false.
            this.demoted = json.optInt("topped") < 0;
            this.locked = json.optInt("locked") > 0 || json.optBoolean("locked");

            this.url = json.optString("url");
            this.shareUrl = json.optString("share_url");

            // try extract share image, title, summary
            JSONObject shareOpts = json.optJSONObject("share_options");
            // Share fields are assigned only when the object is present; otherwise they keep their
            // earlier values.
            if (shareOpts != null) {
                shareImageUrl = shareOpts.optString("image_url");
                shareTitle = shareOpts.optString("title");
                shareSummary = shareOpts.optString("summary");
            }

            // try extract image
            JSONArray imageArray = json.optJSONArray("images");
            // When images is present, only non-empty urls are kept; when it is absent, a non-empty
            // url field becomes the single image; otherwise images stays as it was, null on a
            // fresh topic.
            if (imageArray != null) {
                this.images = new ArrayList<String>();
                for (int i = 0; i < imageArray.length(); i++) {
                    JSONObject o = imageArray.optJSONObject(i);
                    String path = o.optString("url");
                    if (!TextUtils.isEmpty(path)) {
                        this.images.add(path);
                    }
                }
            } else if (!TextUtils.isEmpty(url)) {
                this.images = new ArrayList<String>();
                this.images.add(this.url);
            }

            JSONObject shareObj = json.optJSONObject("share_reward");
            if (shareObj != null) {
                shareReward = ShareReward.create(shareObj);
            }
            this.replyCount = json.optInt("reply_count");
            this.favoriteCount = json.optInt("favorite_count");
            // Each flag here accepts either a positive int or boolean true.
            this.highlighted = json.optInt("highlighted") > 0 || json.optBoolean("highlighted");
            this.liked = json.optInt("is_liked") > 0 || json.optBoolean("is_liked");
            this.reported = json.optInt("is_reported") > 0 || json.optBoolean("is_reported");
            this.favorited = json.optInt("is_favorited") > 0 || json.optBoolean("is_favorited");
            this.style = json.optInt("style");
            // Style 2 is a video topic. A missing "video_urls" array leaves the url list
            // empty.
            if (this.style == 2) {
                // A fresh Topic has no video yet, so one is created; calling fromJSON again on the
                // same object reuses it.
                if (this.video == null) {
                    this.video = new Video();
                }
                // The video's createTime is taken from style_value, the same number stored in
                // styleValue below.
                this.video.createTime = json.optInt("style_value");
                JSONObject styleOpt = json.optJSONObject("style_opts");
                if (styleOpt != null) {
                    this.video.duration = styleOpt.optLong("duration");
                    this.video.signType = styleOpt.optString("signdata");
                    this.video.playCount = styleOpt.optLong("play_count");
                    JSONArray urlAry = styleOpt.optJSONArray("video_urls");
                    // Each entry becomes one VideoUrl with its quality name and url, appended in
                    // array order.
                    for (int i = 0; urlAry != null && i < urlAry.length(); i++) {
                        JSONObject opt = urlAry.optJSONObject(i);
                        Video.VideoUrl qInfo = new Video.VideoUrl();
                        String title = opt.optString("q_name");
                        String vUrl = opt.optString("url");
                        qInfo.qualityName = title;
                        qInfo.url = vUrl;
                        this.video.urls.add(qInfo);
                    }
                }
                // The first image becomes the video thumbnail and the image list is emptied;
                // isRemoved then checks the video as well.
                if (this.images != null && !this.images.isEmpty()) {
                    this.video.thumbnailUrl = this.images.get(0);
                    this.images.clear();
                }
            }
            // These run for every style, so a video topic also gets styleOptions built from the
            // same style_opts object.
            this.styleValue = json.optInt("style_value");
            JSONObject styleObj = json.optJSONObject("style_opts");
            if (styleObj != null) {
                this.styleOptions = StyleOptions.parse(styleObj);
            }
            JSONObject voteObj = json.optJSONObject("vote_data");
            if (voteObj != null) {
                this.vote = Poll.parse(voteObj);
            }
            this.category = json.optInt("category");
            JSONObject link_opt = json.optJSONObject("extend_opts");
            // A present extend_opts without a links array sets links to null, while a missing
            // extend_opts leaves links as it was.
            if (link_opt != null) {
                JSONArray ary = link_opt.optJSONArray("links");
                if (ary != null) {
                    if (this.links == null) {
                        this.links = new ArrayList<TextLink>();
                    }
                    // Clearing first means a reused Topic does not keep links from an earlier
                    // parse.
                    this.links.clear();
                    for (int i = 0; i < ary.length(); i++) {
                        JSONObject l = ary.optJSONObject(i);
                        TextLink link = new TextLink();
                        link.fromJSON(l, null);
                        this.links.add(link);
                    }
                } else {
                    this.links = null;
                }
            }
            this.coverUrl = json.optString("cover_url");

        }
    }

    /**
     * Writes a subset of the fields; share title, style, video, poll and links are not included.
     */
    public String toJson() {
        String jsonString = null;
        try {
            JSONObject json = new JSONObject();
            json.put("platform", platform);
            json.put("topic_id", topicId);
            json.put("title", title);
            json.put("content", content);
            json.put("create_time", createTime);
            json.put("modify_time", modifyTime);
            json.put("like_count", likeCount);
            json.put("is_liked", liked);
            json.put("is_reported", reported);
            json.put("is_favorited", favorited);
            json.put("url", url);
            json.put("reply_count", replyCount);
            json.put("favorite_count", favoriteCount);
            json.put("highlighted", highlighted);
            // Booleans are written; fromJSON accepts them as well as ints, so a round trip keeps
            // these flags.
            json.put("topped", topped);
            json.put("locked", locked);
            json.put("share_url", shareUrl);
            json.put("category", category);
            json.put("image_url", shareImageUrl);
            json.put("summary", shareSummary);
            // Images are written as objects with a url key, the shape fromJSON reads back.
            if (images != null) {
                JSONArray array = new JSONArray();
                for (String path : images) {
                    JSONObject o = new JSONObject();
                    o.put("url", path);
                    array.put(o);
                }
                json.put("images", array);
            }
            json.put("creator", creator.toJson());
            jsonString = json.toString();
        } catch (Exception e) {
            // A failure at any step, such as a null creator, is logged and leaves the result null.
            KTLog.d("KTTopicModel", "", e);
        }

        return jsonString;
    }

    /**
     * Per-topic status fetched apart from the topic itself: like and favorite markers, up to two
     * replies and a share reward, copied onto a Topic by applyTo.
     */
    public static class TopicStatus implements Identifiable, JsonModel {

        public long topicId;

        boolean liked;

        boolean favorited;

        ShareReward shareReward;

        ArrayList<Reply> replies = null;

        TopicStatus() {

        }

        /**
         * Overwrites all four fields, so a status without replies or share_reward sets them to
         * null on the topic.
         */
        public void applyTo(Topic topic) {
            topic.favorited = favorited;
            topic.liked = liked;
            topic.replies = replies;
            topic.shareReward = shareReward;
        }

        @Override
        public String getId() {
            return String.valueOf(topicId);
        }

        @Override
        public void fromJSON(JSONObject json, String c) {
            if (json != null) {
                topicId = json.optLong("topic_id");
                // Only a positive int counts here, unlike Topic.fromJSON, which also accepts
                // booleans.
                liked = json.optInt("is_liked") > 0;
                favorited = json.optInt("is_favorited") > 0;
                JSONArray replyArray = json.optJSONArray("replies");
                if (replyArray != null) {
                    replies = new ArrayList<Reply>();
                    int replySize = replyArray.length();
                    // Example: a replies array of 5 yields a list of 2; an empty array yields an
                    // empty list.
                    if (replySize > 2) {
                        replySize = 2;
                    }
                    for (int i = 0; i < replySize; i++) {// only use the first two replies
                        Reply reply = new Reply();
                        JSONObject o = replyArray.optJSONObject(i);
                        reply = Reply.parse(o);
                        replies.add(reply);
                    }
                }
                JSONObject shareObj = json.optJSONObject("share_reward");
                if (shareObj != null) {
                    shareReward = ShareReward.create(shareObj);
                }
            }
        }
    }

    /**
     * Style settings of a topic read from style_opts: video duration and url, and the poll fields.
     */
    public static class StyleOptions implements Identifiable, JsonModel {

        public int duration;
        public String videoUrl;
        /**
         * Of a poll topic (style 1): the number of options, the seconds left to vote and the
         * state (0 or less once the poll is closed).
         */
        public int count;
        public int remainingTime;
        public int state;

        /**
         * Key names used by fromJSON for the two video fields.
         */
        final String durationKey = "duration";
        final String videoUrlKey = "video_url";

        public StyleOptions() {

        }

        public static StyleOptions parse(JSONObject json) {
            StyleOptions so = new StyleOptions();
            so.fromJSON(json, null);
            return so;
        }

        @Override
        public String getId() {
            return null;
        }

        @Override
        public void fromJSON(JSONObject json, String cacheFile) {
            if (json != null) {
                this.duration = json.optInt(durationKey);
                this.videoUrl = json.optString(videoUrlKey);
                this.count = json.optInt("count");
                this.remainingTime = json.optInt("remaining_time");
                this.state = json.optInt("state");
            }
        }

    }

    @Override
    public String getId() {
        // The numeric topic id as text, "0" before parsing.
        return String.valueOf(topicId);
    }

}
