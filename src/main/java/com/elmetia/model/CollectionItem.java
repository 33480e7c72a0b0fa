/*
 * Parses an album record: scalar fields, a list of topics each built by Topic.parse, share text
 * from share_options and an optional ShareReward. create is a shortcut that constructs an item and
 * parses it with a null tag, and getId returns collectionId.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

/**
 * 专辑
 */
public class CollectionItem implements Identifiable, JsonModel {

	public String collectionId;//专辑ID
	public String title;
	public String content;
	public String iconUrl;//小图标url
	public String coverIconUrl;
	public boolean flagged;
	public int viewCount;
	public int likeCount;
	public long createDate;
	public long createTimeMillis;
	public ArrayList<Topic> topics;
	public ShareReward shareReward;
	
	public String shareUrl;	
	public String shareTitle;
	public String shareSummary;
	public String shareImageUrl;
	
	public static CollectionItem create(JSONObject json){
		CollectionItem rst = null;
		rst = new CollectionItem();
		rst.fromJSON(json, null);
		return rst;
	}

	public void fromJSON(JSONObject json, String tag) {
	    if (null != json) {
	    	this.collectionId = json.optString("collection_id");
	    	this.title = json.optString("title");
	    	this.content = json.optString("content");
	    	this.iconUrl = json.optString("icon_url");
	    	this.coverIconUrl = json.optString("cover_icon_url");
	    	// flag counts as set only when positive.
	    	this.flagged = json.optInt("flag") > 0 ? true : false;
	    	this.viewCount = json.optInt("view_count");
	    	this.likeCount = json.optInt("like_count");
	    	this.createDate = json.optLong("create_date");
	    	// create_date is in seconds; multiplying by 1000 gives milliseconds, e.g. 1500000000
	    	// becomes 1500000000000.
	    	this.createTimeMillis = createDate * 1000l;
	    	JSONArray topicArr = json.optJSONArray("topics");
	    	// topics stays null when the array is absent, which differs from an empty list.
	    	if (null != topicArr) {
	    		this.topics = new ArrayList<Topic>();
	    		for (int i = 0; i < topicArr.length(); i++) {
	    			JSONObject objTopic = topicArr.optJSONObject(i);
	    			Topic topic = Topic.parse(objTopic);
	                topics.add(topic);
	    		}
	    	}
			shareUrl = json.optString("share_url");
	    	JSONObject jsonShare = json.optJSONObject("share_options");
	    	// Without share_options the three share fields stay null, while shareUrl is read from
	    	// the top level.
	    	if(jsonShare != null){
	    		shareImageUrl = jsonShare.optString("image_url");
	    		shareTitle = jsonShare.optString("title");
	    		shareSummary = jsonShare.optString("summary");
	    	}
	    	JSONObject reward = json.optJSONObject("share_reward");
	    	if(reward != null){
	    		shareReward = ShareReward.create(reward);
	    	}
	    }
	}

	public String getId() {
		return collectionId;
	}

}
