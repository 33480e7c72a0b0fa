/*
 * Pairs a topic with its latest reply: the topic is parsed from the same top-level object, while
 * the reply comes from the nested "last_reply" and stays null when absent.
 */
package com.elmetia.model;

import com.lanvotec.config.Identifiable;

import org.json.JSONObject;

/**帖子数据模型.
 * 
 *
 */
public class TopicSummary implements Identifiable, JsonModel {
	public Topic topic;
	public Reply lastReply;
	
	
	public TopicSummary() {
		
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		if(jsonObj != null) {
			topic = new Topic();
			topic.fromJSON(jsonObj, null);
			JSONObject last_replyJson = jsonObj.optJSONObject("last_reply");
			if(last_replyJson != null) {
				lastReply = new Reply();
				lastReply.fromJSON(last_replyJson, null);
			}
		}
	}
}
