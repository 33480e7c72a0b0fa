/*
 * Static wrappers that turn topic, reply, user, video, collection, notification and moderation
 * calls into server requests. Every method follows one path: RequestManager.newRequest builds a
 * request for a path from ApiUrls.buildUrl, parameters are added, an optional success spec or
 * success class tells the network layer how to parse the reply, and RequestManager.sendRequest
 * dispatches it. The int that sendRequest returns is handed straight back, and parsed objects are
 * never part of that return value. No fields are kept, so calls may come in any order. Helpers are
 * reused in four places: createTopic uses buildImageSizeMeta, getUsersPage uses getUsers, and the
 * topic list and summaries requests take their URLs from getTopicListUrl and getTopicSummariesUrl.
 */
package com.elmetia.topic;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.BaseResult;
import com.elmetia.model.CollectionItem;
import com.elmetia.model.FeedItem;
import com.elmetia.model.InfluenceList;
import com.elmetia.model.KeywordTip;
import com.elmetia.model.Notification;
import com.elmetia.model.Poll;
import com.elmetia.model.PermissionManager;
import com.elmetia.model.ReplyWithAnswers;
import com.elmetia.model.Reply;
import com.elmetia.model.Answer;
import com.elmetia.model.SearchCondition;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicSummary;
import com.elmetia.model.User;
import com.elmetia.model.Video;
import com.elmetia.network.request.RequestManager;
import com.elmetia.pagination.TopicReplyPagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields and no constructor logic, and every member is static, so callers use the class
 * name directly and nothing is shared between requests.
 */
public class TopicApi {

    /**
     * Fetches one page of a category's topic feed by cursor. Each number is sent as decimal text,
     * and the reply's "topics" array is parsed into FeedItem objects through ListResponseSpec.
     */
    public static int getTopicListByCategory(int category, int cursor, int count, RequestManager.RequestOptions options,
            KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(getTopicListUrl(),
                false,
                options,
                adapter);
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.addParameter("category", String.valueOf(category));
        // exclude_topped is always sent as "0" here, and callers have no parameter to change it.
        request.addParameter("exclude_topped", String.valueOf(0));
        request.setSuccessObject(new ListResponseSpec("topics", FeedItem.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * getTopicListByCategory builds its request from this URL, so changing the path or the extra
     * argument 3 here changes both places at once.
     */
    public static String getTopicListUrl() {
        return ApiUrls.buildUrl("game/topic/list", 3);
    }

    /**
     * Pages by page index and time rather than by cursor. It takes no RequestOptions, so it uses
     * the newRequest overload without them. The keyword is added as given, without conversion.
     */
    public static int searchTopics(int category, String keyword, int pageIndex, int pageSize, long time,
            KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/topic/search"),
                false,
                adapter);
        request.addParameter("category", String.valueOf(category));
        request.addParameter("pageindex", String.valueOf(pageIndex));
        request.addParameter("pagesize", String.valueOf(pageSize));
        request.addParameter("time", String.valueOf(time));
        request.addParameter("keyword", keyword);
        request.setSuccessObject(new ListResponseSpec("topics", FeedItem.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Sends the game and topic ids as ints with method 1. No success spec or class is set, so the
     * request carries no parse instructions for its reply.
     */
    public static int playTopic(int gameId, int topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("topic/play"),
                false,
                adapter);
        request.addParameter("game_id", gameId);
        request.addParameter("topic_id", topicId);
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Pages a topic's replies by cursor, and needAnswer is sent unchanged. Parsing uses
     * TopicReplyPagination keyed on "replies" rather than the ListResponseSpec that most list
     * calls here use. topicId + "" and String.valueOf produce the same decimal text.
     */
    public static int getReplies(long topicId, int cursor, long count, int needAnswer, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("topic/reply/list", 3), false, adapter);
        request.addParameter("topic_id", topicId + "");
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.addParameter("need_answer", String.valueOf(needAnswer));
        request.setSuccessObject(new TopicReplyPagination("replies", Reply.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Pages the user list by index with sort field, sort direction and time, all sent as decimal
     * text. The "users" array is parsed as User.
     */
    public static int getUsers(RequestManager.RequestOptions options, int pageIndex, int pageSize, int sortBy, int sortType, long time,
            KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/user/list"),
                false,
                options,
                adapter);
        request.addParameter("pageindex", String.valueOf(pageIndex));
        request.addParameter("pagesize", String.valueOf(pageSize));
        request.addParameter("sortby", String.valueOf(sortBy));
        request.addParameter("sorttype", String.valueOf(sortType));
        request.addParameter("time", String.valueOf(time));
        request.setSuccessObject(new ListResponseSpec("users", User.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Same request as getUsers with sortby and sorttype both fixed at 0. For example,
     * getUsersPage(o, 2, 20, t, a) sends pageindex=2, pagesize=20, sortby=0, sorttype=0 and
     * time=t.
     */
    public static int getUsersPage(RequestManager.RequestOptions options, int pageIndex, int pageSize, long time,
            KTNetRequestAdapter adapter) {

        return getUsers(options, pageIndex, pageSize, 0, 0, time, adapter);
    }

    /**
     * Unlike the list calls, the whole reply is mapped onto InfluenceList through setSuccessClass
     * rather than through a named array. count is added as an int, not as text.
     */
    public static int getInfluenceAll(RequestManager.RequestOptions options, int count, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/influence/all", 3), false, options, adapter);
        request.addParameter("count", count);
        request.setSuccessClass(InfluenceList.class);
        return RequestManager.sendRequest(request);
    }

    /**
     * Identical to getInfluenceAll except for the path, so parameter changes to one usually belong
     * in both.
     */
    public static int getInfluenceToday(RequestManager.RequestOptions options, int count, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/influence/today", 3), false, options, adapter);
        request.addParameter("count", count);
        request.setSuccessClass(InfluenceList.class);
        return RequestManager.sendRequest(request);
    }

    /**
     * Sends no parameters beyond what newRequest and the options add, and parses the "users" array
     * as User.
     */
    public static int getPopularUsers(RequestManager.RequestOptions options, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/user/popularlist"),
                false,
                options,
                adapter);
        request.setSuccessObject(new ListResponseSpec("users", User.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Same shape as getPopularUsers, but the path is built with the extra argument 3.
     */
    public static int getRecommendedUsers(RequestManager.RequestOptions options, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/follow/recommended", 3),
                false,
                options,
                adapter);
        request.setSuccessObject(new ListResponseSpec("users", User.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Builds a topic post with optional images. The title is sent only when non-empty, while
     * content is always added, even when null or empty.
     */
    public static int createTopic(String title, String content, int category, ArrayList<byte[]> images,
            List<Integer> originSizes, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/topic/create"), true, adapter);
        request.addParameter("category", category);
        if (!TextUtils.isEmpty(title)) {
            request.addParameter("title", title);
        }
        request.addParameter("content", content);
        // Files are named by position: images0, images1 and so on. A null or empty list attaches
        // nothing.
        if (images != null) {
            int size = images.size();
            for (int i = 0; i < size; i++) {
                request.addFile("images" + i, images.get(i));
            }
        }
        // The size list is encoded on its own and in its own order. Nothing here ties its length
        // to the number of images, and origin_opts is omitted whenever buildImageSizeMeta returns
        // null or empty text.
        String meta = buildImageSizeMeta(originSizes);
        if (!TextUtils.isEmpty(meta)) {
            request.addParameter("origin_opts", meta);
        }
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    // Each size packs the width in the high 16 bits and the height in the low 16 bits.
    public static String buildImageSizeMeta(List<Integer> originSizes) {
        // Returns null for a null or empty list, which makes createTopic leave out origin_opts.
        // Any exception thrown while building the JSON also yields null instead of propagating.
        if (originSizes != null && !originSizes.isEmpty()) {
            try {
                JSONObject opt = new JSONObject();
                JSONObject meta = new JSONObject();
                meta.put("meta_version", 1);
                JSONArray arr = new JSONArray();
                // Keeps the list order and any duplicates. Each entry becomes one object in the
                // image_size array.
                for (int s : originSizes) {
                    JSONObject sizeInfo = new JSONObject();
                    // Masking after the shift recovers the width even when the top bit is set. For
                    // s = (1080 << 16) | 1920 = 70780800, w = 1080 and h = 1920. A width of 40000
                    // makes s negative, and the ones that the arithmetic shift fills in are
                    // cleared by & 0xFFFF.
                    int w = (s >> 16) & 0xFFFF;
                    int h = s & 0xFFFF;
                    // Both values are stored as JSON strings, not numbers, so the example above
                    // yields w "1080" and h "1920" inside meta.image_size next to meta_version 1.
                    sizeInfo.put("w", String.valueOf(w));
                    sizeInfo.put("h", String.valueOf(h));
                    arr.put(sizeInfo);
                }
                meta.put("image_size", arr);
                opt.put("meta", meta);
                return opt.toString();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The reported id travels as type_id next to the numeric type and the rtype text. No reply
     * parsing is configured.
     */
    public static int reportContent(long id, int type, String rtype, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("message/report/create"), true, adapter);
        request.addParameter("type", type);
        request.addParameter("type_id", id);
        request.addParameter("rtype", rtype);
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Both ids are sent as decimal text with method 1, and there is no success spec, so the caller
     * gets only the dispatch result and whatever the listener receives.
     */
    public static int deleteReply(long topicId, long replyId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("topic/reply/delete"), true, adapter);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.addParameter("reply_id", String.valueOf(replyId));
        request.setHttpMethod(1);

        return RequestManager.sendRequest(request);
    }

    /**
     * likeReply and unlikeReply send the same two parameters and differ only in path. Note that
     * the reply id comes first in the signature, unlike deleteReply.
     */
    public static int likeReply(long replyId, long topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("topic/reply/like"), true, adapter);
        request.addParameter("reply_id", String.valueOf(replyId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);

        return RequestManager.sendRequest(request);
    }

    /**
     * Inverse of likeReply: same parameters, same method, different path.
     */
    public static int unlikeReply(long replyId, long topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("topic/reply/like/delete"), true, adapter);
        request.addParameter("reply_id", String.valueOf(replyId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);

        return RequestManager.sendRequest(request);
    }

    /**
     * Sends only the topic id as text. favoriteTopic and unfavoriteTopic differ only in path.
     */
    public static int favoriteTopic(long topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/topic/favorite"), true, adapter);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);

        return RequestManager.sendRequest(request);
    }

    /**
     * Inverse of favoriteTopic, built the same way.
     */
    public static int unfavoriteTopic(long topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/topic/favorite/delete"), true, adapter);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);

        return RequestManager.sendRequest(request);
    }

    /**
     * Parses the whole reply into Topic. The method is set explicitly to 0 here, while several
     * other read calls leave the request's default in place.
     */
    public static int getTopicDetail(long topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/topic/detail"), false, adapter);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(0);
        request.setSuccessClass(Topic.class);
        return RequestManager.sendRequest(request);
    }

    /**
     * The "hots" array is parsed as SearchCondition, and count is sent as decimal text.
     */
    public static int getHotKeywords(int count, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/keyword/hots"), false, adapter);
        request.setHttpMethod(0);
        request.addParameter("count", String.valueOf(count));
        request.setSuccessObject(new ListResponseSpec("hots", SearchCondition.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Accepts any KTNetRequestListener, a wider type than the KTNetRequestAdapter most methods
     * here take, and passes it to the same newRequest overload. The whole reply becomes one
     * KeywordTip.
     */
    public static int getKeywordTips(String keyword, int count, KTNetRequestListener adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/keyword/tips"), false, adapter);
        request.addParameter("keyword", keyword);
        request.setHttpMethod(0);
        request.addParameter("count", count);
        request.setSuccessClass(KeywordTip.class);
        return RequestManager.sendRequest(request);
    }

    /**
     * The "topics" array is parsed as Topic here, not as the FeedItem used by the feed lists.
     * cursor and count become text through string concatenation.
     */
    public static int getUserTopics(String userId, int cursor, int count, long time, KTNetRequestListener adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/topic/list", 3), false, adapter);
        request.addParameter("user_id", userId);
        request.addParameter("time", String.valueOf(time));
        request.addParameter("cursor", cursor + "");
        request.addParameter("count", count + "");
        request.setSuccessObject(new ListResponseSpec("topics", Topic.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * The "videos" array is parsed with the Topic class, and method 1 is set, unlike
     * getUserTopics, which keeps the default.
     */
    public static int getUserVideos(String userId, int cursor, int count, long time, KTNetRequestListener adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/video/list", 3), false, adapter);
        request.addParameter("user_id", userId);
        request.addParameter("time", String.valueOf(time));
        request.addParameter("cursor", cursor);
        request.addParameter("count", count);
        request.setSuccessObject(new ListResponseSpec("videos", Topic.class));
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * topicId is already a String, so String.valueOf passes it through unchanged, and a null id
     * becomes the text "null". The reply is read as a "topics" array of TopicSummary.
     */
    public static int likeTopic(String topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/topic/like"), true, adapter);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        request.setSuccessObject(new ListResponseSpec("topics", TopicSummary.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Inverse of likeTopic, with the same parameters and the same success spec.
     */
    public static int unlikeTopic(String topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/topic/like/delete"), true, adapter);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        request.setSuccessObject(new ListResponseSpec("topics", TopicSummary.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Takes a long id but otherwise matches likeTopic: the topic id as text, method 1, and
     * "topics" parsed as TopicSummary.
     */
    public static int deleteTopic(long topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/topic/delete"), true, adapter);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        request.setSuccessObject(new ListResponseSpec("topics", TopicSummary.class));

        return RequestManager.sendRequest(request);
    }

    /**
     * Uses the same positional file names as createTopic but sends no size metadata. The reply is
     * parsed with TopicReplyPagination keyed on "replies", like getReplies.
     */
    public static int createReply(String content, ArrayList<byte[]> images, long topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("topic/reply/create"), true, adapter);
        request.addParameter("content", content);
        request.addParameter("topic_id", topicId);
        if (images != null) {
            int size = images.size();
            for (int i = 0; i < size; i++) {
                request.addFile("images" + i, images.get(i));
            }
        }
        request.setHttpMethod(1);
        request.setSuccessObject(new TopicReplyPagination("replies", Reply.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * topicIds is a single string sent unchanged, so any joining of several ids is up to the
     * caller. The "summaries" array is parsed as Topic.TopicStatus.
     */
    public static int getTopicSummaries(String topicIds, RequestManager.RequestOptions requestOptions,
            KTNetRequestAdapter requestListener) {
        KTNetRequest request = RequestManager.newRequest(getTopicSummariesUrl(), false, requestOptions,
                requestListener);
        request.addParameter("topic_ids", topicIds);
        request.setHttpMethod(0);
        request.setSuccessObject(new ListResponseSpec("summaries", Topic.TopicStatus.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * getTopicSummaries takes its URL from here, so both always use the same path.
     */
    public static String getTopicSummariesUrl() {
        return ApiUrls.buildUrl("game/topic/summaries");
    }

    /**
     * Both ids strings are sent exactly as given, and the whole reply is parsed into Poll.
     */
    public static int voteTopic(String topicId, String ids, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("topic/vote"), true, adapter);
        request.addParameter("topic_id", topicId);
        request.addParameter("ids", ids);
        request.setHttpMethod(1);
        request.setSuccessClass(Poll.class);
        return RequestManager.sendRequest(request);

    }

    /**
     * Registers an uploaded video with its size, duration and signed upload data. The whole reply
     * is parsed into Video.
     */
    public static int createVideo(long durationS, long length, int category, int width, int height, String title,
            String desc, String signData, KTNetRequestAdapter adapter) {
        // The incoming value is divided by 1000 with integer truncation before it is sent, so
        // 12999 becomes 12 and anything under 1000 becomes 0.
        durationS /= 1000;
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/video/create/qiniu"), true, adapter);
        request.addParameter("duration", durationS);
        request.addParameter("length", length);
        // The title is sent only when non-empty, while desc is always sent as content.
        if (!TextUtils.isEmpty(title)) {
            request.addParameter("title", title);
        }
        request.addParameter("content", desc);
        request.addParameter("category", category);
        request.addParameter("signdata", signData);
        request.addParameter("width", width);
        request.addParameter("height", height);
        request.setHttpMethod(1);
        request.setSuccessClass(Video.class);
        return RequestManager.sendRequest(request);
    }

    /**
     * Confirms a created video. Any extra entries in parameters are added after video_id and
     * confirm, and the whole reply is parsed into BaseResult.
     */
    public static int confirmVideo(int videoId, int confirm, Map parameters,
            KTNetRequestListener adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/video/confirm"), true, adapter);
        request.addParameter("video_id", videoId);
        request.addParameter("confirm", confirm);
        if (parameters != null) {
            // The raw Map's key set is cast without checking, so a non-String key throws
            // ClassCastException when the loop assigns it to key.
            Set<String> keys = (Set<String>) parameters.keySet();
            for (String key : keys) {
                Object value = parameters.get(key);
                // Values go in as Object in the map's own iteration order.
                request.addParameter(key, value);
            }
        }
        request.setHttpMethod(1);
        request.setSuccessClass(BaseResult.class);
        return RequestManager.sendRequest(request);
    }

    /**
     * Same parameters as getTopicListByCategory but without exclude_topped, on the highlight list
     * path.
     */
    public static int getHighlightTopics(int category, int cursor, int count, RequestManager.RequestOptions options,
            KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/topic/highlight/list", 3),
                false,
                options,
                adapter);
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.addParameter("category", String.valueOf(category));
        request.setSuccessObject(new ListResponseSpec("topics", FeedItem.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Sends no parameters and parses the "collections" array as CollectionItem.
     */
    public static int getCollections(KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/collection/list", 3), false, adapter);
        request.setSuccessObject(new ListResponseSpec("collections", CollectionItem.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * The whole reply is one CollectionItem, the same type as the entries of getCollections.
     */
    public static int getCollectionDetail(String collectionId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/collection/detail", 3), false, adapter);
        request.addParameter("collection_id", collectionId);
        request.setSuccessClass(CollectionItem.class);
        return RequestManager.sendRequest(request);
    }

    /**
     * Sends only community_id, passed through String.valueOf, with method 1. The whole reply is
     * parsed into PermissionManager.
     */
    public static int getManagePermission(String communityId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/manage/permission", 3), false, adapter);
        request.addParameter("community_id", String.valueOf(communityId));
        request.setHttpMethod(1);
        request.setSuccessClass(PermissionManager.class);
        return RequestManager.sendRequest(request);
    }

    /**
     * topTopic and the moderation calls after it share one shape: community_id and topic_id as
     * text, false as newRequest's second argument, method 1 and no success spec. They differ in
     * path and, for some, one extra field.
     */
    public static int topTopic(String communityId, String topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/manage/topic/top"), false, adapter);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Inverse of topTopic, with identical parameters.
     */
    public static int untopTopic(String communityId, String topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/manage/topic/untop"), false, adapter);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Same two ids as topTopic, on the lock path.
     */
    public static int lockTopic(String communityId, String topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/manage/topic/lock"), false, adapter);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Inverse of lockTopic, with identical parameters.
     */
    public static int unlockTopic(String communityId, String topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/manage/topic/unlock"), false, adapter);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Adds the new category as decimal text after the two ids.
     */
    public static int setTopicCategory(String communityId, String topicId, int category, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/manage/topic/category"), false, adapter);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.addParameter("category", String.valueOf(category));
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Same two ids as topTopic, on the highlight path.
     */
    public static int highlightTopic(String communityId, String topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/manage/topic/highlight"), false, adapter);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Inverse of highlightTopic, with identical parameters.
     */
    public static int unhighlightTopic(String communityId, String topicId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/manage/topic/unhighlight"), false, adapter);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Adds type as decimal text after the two ids.
     */
    public static int insertHotTopic(String communityId, String topicId, int type, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/manage/topic/hot/insert"), false, adapter);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.addParameter("type", String.valueOf(type));
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Sends type_id instead of topic_id, along with the numeric type, so the reported item need
     * not be a topic id.
     */
    public static int reportManageTopic(String communityId, String typeId, int type, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/manage/topic/report"), false, adapter);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("type_id", String.valueOf(typeId));
        request.addParameter("type", String.valueOf(type));
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * content goes through String.valueOf, so null becomes the text "null". replyId and
     * targetReplyAnswerId are added as longs, not as text.
     */
    public static int createReplyAnswer(long replyId, String content, long targetReplyAnswerId,
            KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("topic/reply/answer/create", 3), true, adapter);
        request.addParameter("reply_id", replyId);
        request.addParameter("content", String.valueOf(content));
        request.addParameter("target_reply_answer_id", targetReplyAnswerId);
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Sends only the answer id as text, with method 1.
     */
    public static int deleteReplyAnswer(long replyAnswerId, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("topic/reply/answer/delete", 3), true, adapter);
        request.addParameter("reply_answer_id", String.valueOf(replyAnswerId));
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Pages a reply's answers by cursor and parses the "answers" array as Answer.
     */
    public static int getReplyAnswers(long replyId, int cursor, int count, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("topic/reply/answer/list", 3), false, adapter);
        request.addParameter("reply_id", String.valueOf(replyId));
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.setSuccessObject(new ListResponseSpec("answers", Answer.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Looks up one answer by id, but the whole reply is parsed into ReplyWithAnswers.
     */
    public static int getReplyAnswerDetail(long replyAnswerId, KTNetRequestListener adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("topic/reply/answer/detail", 3), false, adapter);
        request.addParameter("reply_answer_id", String.valueOf(replyAnswerId));
        request.setSuccessClass(ReplyWithAnswers.class);
        return RequestManager.sendRequest(request);
    }

    /**
     * getNotifications and getSentNotifications send the same user, cursor and count and parse
     * "notifications" as Notification. Only the path differs.
     */
    public static int getNotifications(String userId, int cursor, int count, KTNetRequestListener adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/notification/list", 3), false, adapter);
        request.addParameter("user_id", userId);
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.setSuccessObject(new ListResponseSpec("notifications", Notification.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Same request as getNotifications on the send path.
     */
    public static int getSentNotifications(String userId, int cursor, int count, KTNetRequestListener adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/notification/list/send", 3), false, adapter);
        request.addParameter("user_id", userId);
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.setSuccessObject(new ListResponseSpec("notifications", Notification.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * cursor, count and otype are added as ints, and the "topics" array is parsed as FeedItem,
     * like the other feed lists.
     */
    public static int getVideoTopics(RequestManager.RequestOptions options, int cursor, int count, int otype,
            KTNetRequestListener adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/topic/video/list", 3),
                false,
                options,
                adapter);
        request.addParameter("cursor", cursor);
        request.addParameter("count", count);
        request.addParameter("otype", otype);
        request.setSuccessObject(new ListResponseSpec("topics", FeedItem.class));
        return RequestManager.sendRequest(request);
    }

    /**
     * Pages followed topics by cursor with method 0 set after the success spec. The "topics" array
     * is parsed as FeedItem.
     */
    public static int getFollowedTopics(int cursor, int count, KTNetRequestAdapter adapter) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("user/follow/topics", 3), false, adapter);
        request.addParameter("cursor", cursor);
        request.addParameter("count", count);
        request.setSuccessObject(new ListResponseSpec("topics", FeedItem.class));
        request.setHttpMethod(0);
        return RequestManager.sendRequest(request);
    }
}
