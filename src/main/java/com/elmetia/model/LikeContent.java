/*
 * Parses a liked item. Its "type" field chooses the payload: "topic" fills topic, "reply" fills
 * reply, and any other type leaves both as they were.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.config.Identifiable;

import org.json.JSONObject;

/**
 * 点赞的内容
 */
public class LikeContent implements Identifiable, JsonModel, Cloneable {

	public String type;
	public Topic topic;
	public Reply reply;

	public static LikeContent parse(JSONObject jo) {
		LikeContent like = new LikeContent();
		like.fromJSON(jo, null);
		return like;
	}

	@Override
	public void fromJSON(JSONObject jr, String raw) {
		if (null != jr) {
			type = jr.optString("type");
			if (!TextUtils.isEmpty(type)) {
				if (type.equals("topic")) {
					topic = Topic.parse((JSONObject) jr.opt("topic"));
				} else if (type.equals("reply")) {
					reply = Reply.parse((JSONObject) jr.opt("reply"));
				}
			}
		}
	}

	@Override
	public String getId() {
		// Returns null every time, so this item carries no identifier.
		return null;
	}

}
