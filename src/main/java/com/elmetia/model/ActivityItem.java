/*
 * Maps one activity-feed JSON record onto the Draft interface. fromJSON turns the type string into
 * the numeric actionType and builds actor, topic and reply with their parse methods. The Draft
 * getters then read those fields: getImagePaths picks topic or reply by actionType, and getTarget
 * returns the actor.
 */
package com.elmetia.model;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

import com.lanvotec.config.Identifiable;
import com.elmetia.d.adapter.Draft;

public class ActivityItem implements Identifiable, Draft, JsonModel {
	
	public int actionType = 0; //1:add topic ; 2:add reply ; 3: like topic ; 4: like reply ; 
	public User actor;
	public Topic topic;
	public Reply reply;
	public String createTime;

	public String getId() {
		return null;
	}

	public void fromJSON(JSONObject json, String tag) {
		String type = json.optString("type");
		// An unknown or empty type leaves actionType unchanged, which is 0 for a new object.
		if(!TextUtils.isEmpty(type)){
			if("topic".equals(type)){
				actionType = 1;
			}else if("like_topic".equals(type)){
				actionType = 3;
			}else if("like_reply".equals(type)){
				actionType = 4;
			}else if("reply".equals(type)){
				actionType = 2;
			}
		}
		createTime = json.optString("create_time");
		JSONObject jsonActor = json.optJSONObject("actor");
		if(jsonActor != null){
			actor = User.parse(jsonActor);
		}
		JSONObject jsonTopic = json.optJSONObject("topic");
		if(jsonTopic != null){
			topic = Topic.parse(jsonTopic);
		}
		JSONObject jsonReply = json.optJSONObject("reply");
		if(jsonReply != null){
			reply = Reply.parse(jsonReply);
		}
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public CharSequence getContent() {
		return getDescription();
	}

	@Override
	public Draft copy() {
		return null;
	}
	
	public String getDescription() {
		return null;
	}

	@Override
	public List<String> getImagePaths() {
		// Only actions 1 and 2 carry images; likes (3 and 4) and an unset type fall through to
		// null, as does a missing topic or reply.
		switch(actionType){
		case 1:
			if(topic != null){
				return topic.getImagePaths();
			}
			break;
		case 2:
			if(reply != null){
				return reply.getImagePaths();
			}
			break;
		}
		return null;
	}

	@Override
	public boolean isDeleted() {
		return false;
	}

	@Override
	public Video getVideoInfo() {
		return null;
	}

	@Override
	public User getTarget() {
		return actor;
	}

	@Override
	public long getCreateTime() {
		// Parses the stored decimal string with no unit change, e.g. "1500000000" becomes
		// 1500000000L.
		return Long.valueOf(createTime).longValue();
	}
}
