/*
 * Parses the topic home response into seven sections: featured, highlight and popular topics,
 * topic categories, collections with a has-more flag, and top influencers. Each list is created
 * once and, on every fromJSON, cleared and refilled in place, so a list obtained earlier through a
 * getter or the public field shows the new contents. Each section is read from its own key, so a
 * missing or non-array key leaves just that list empty.
 */
package com.elmetia.pagination;

import com.elmetia.model.CollectionItem;
import com.elmetia.model.GameConfig.Category;
import com.elmetia.model.Topic;
import com.elmetia.model.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicHomePagination implements TopicHomeSource {
    /**
     * The getters below return these same list objects, not copies, so callers that modify them
     * change this object's state.
     */
    public ArrayList<Topic>            featuredTopics    = new ArrayList<Topic>();
    public ArrayList<Topic>            highlightTopics   = new ArrayList<Topic>();
    public ArrayList<Topic>            popularTopics     = new ArrayList<Topic>();
    public ArrayList<Category>         topicCategories   = new ArrayList<Category>();
    public ArrayList<CollectionItem>   collections       = new ArrayList<CollectionItem>();
    public ArrayList<User>             influenceTops     = new ArrayList<User>();
    public boolean                     collectionMore    = false;

    public ArrayList<Topic> getFeaturedTopics() {
        return featuredTopics;
    }

    public ArrayList<Topic> getHighlightTopics() {
        return highlightTopics;
    }

    public ArrayList<Category> getTopicCategories() {
        return topicCategories;
    }

    public boolean isCollectionMore() {
        return collectionMore;
    }

    public ArrayList<CollectionItem> getCollections() {
        return collections;
    }

    public ArrayList<Topic> getPopularTopics() {
        return popularTopics;
    }

    public ArrayList<User> getInfluenceTops() {
        return influenceTops;
    }

    @Override
    public void fromJSON(JSONObject jsonObj,
                         String src) {
        // jsonObj must be non-null; its methods are called directly without a check.
        featuredTopics.clear();
        JSONArray featuredTopicsArray = jsonObj.optJSONArray("featured_topics");
        int featuredTopicCount = featuredTopicsArray == null ? 0 : featuredTopicsArray.length();
        for (int i = 0; i < featuredTopicCount; i++) {
            // optJSONObject gives null for elements that are not objects, and whatever Topic.parse
            // returns for each element is added without filtering.
            Topic topic = Topic.parse(featuredTopicsArray.optJSONObject(i));
            featuredTopics.add(topic);
        }

        highlightTopics.clear();
        JSONArray highlightTopicsArray = jsonObj.optJSONArray("highlight_topics");
        int highlightTopicCount = highlightTopicsArray == null ? 0 : highlightTopicsArray.length();
        for (int i = 0; i < highlightTopicCount; i++) {
            Topic topic = Topic.parse(highlightTopicsArray.optJSONObject(i));
            highlightTopics.add(topic);
        }

        topicCategories.clear();
        JSONArray categories = jsonObj.optJSONArray("topic_categories");
        int categoryCount = categories == null ? 0 : categories.length();
        for (int i = 0; i < categoryCount; i++) {
            // Categories are built with a no-arg constructor and filled through their own parse
            // method rather than a static factory.
            Category category = new Category();
            category.parse(categories.optJSONObject(i));
            topicCategories.add(category);
        }

        // Any positive number means more collections exist; a missing key or 0 gives false, while
        // 2 gives true.
        collectionMore = jsonObj.optInt("collection_more") > 0;

        collections.clear();
        JSONArray collectionList = jsonObj.optJSONArray("collections");
        int collectionCount = collectionList == null ? 0 : collectionList.length();
        for (int i = 0; i < collectionCount; i++) {
            // Collection items come from a static factory, one per array element, kept in array
            // order.
            CollectionItem item = CollectionItem.create(collectionList.optJSONObject(i));
            collections.add(item);
        }

        influenceTops.clear();
        JSONArray usersArray = jsonObj.optJSONArray("influence_tops");
        int userCount = usersArray == null ? 0 : usersArray.length();
        for (int i = 0; i < userCount; i++) {
            User item = User.parse(usersArray.optJSONObject(i));
            influenceTops.add(item);
        }

        popularTopics.clear();
        JSONArray popularTopicsArray = jsonObj.optJSONArray("popular_topics");
        int popularTopicsCount = popularTopicsArray == null ? 0 : popularTopicsArray.length();
        for (int i = 0; i < popularTopicsCount; i++) {
            Topic topic = Topic.parse(popularTopicsArray.optJSONObject(i));
            popularTopics.add(topic);
        }
    }

}
