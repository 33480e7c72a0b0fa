/*
 * Wraps one feed JSON entry: its "type" field picks either a Topic or a PromotionItem, and the
 * whole object is handed to that model's parser.
 */
package com.elmetia.model;

import com.lanvotec.config.Identifiable;

import org.json.JSONObject;

/**
 * 信息流条目，可为话题或推广内容.
 */
public class FeedItem implements Identifiable, JsonModel {
	
	public com.lanvotec.config.Identifiable item;

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		if (jsonObj != null) {
			String type = jsonObj.optString("type");
			// item stays null when the input is null or the type is neither "topic" nor
			// "promotion".
			if ("topic".equals(type)) {
				item = new Topic();
				((Topic)item).fromJSON(jsonObj, jsonStr);
			} else if ("promotion".equals(type)) {
				item = new PromotionItem();
				((PromotionItem)item).fromJSON(jsonObj, jsonStr);
			}
		}
	}

	@Override
	public String getId() {
		return null;
	}
	

}
