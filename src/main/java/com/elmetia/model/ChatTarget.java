/*
 * Carries the result of entering the chat module; target_chat_active counts as active only when
 * positive, and fromJSON does not set extra.
 */
package com.elmetia.model;

import org.json.JSONObject;

/**
 * 进入聊天模块后，返回的聊天对象
 */
public class ChatTarget implements JsonModel {

	public boolean chatActive;
	public String targetUserId;
	public String requestId;
	public String extra;
	
	public void fromJSON(JSONObject json, String tag) {
		if(json != null){
			chatActive = json.optInt("target_chat_active") > 0;
			targetUserId = json.optString("target_user_id");
			requestId = json.optString("request_id");
		}
	}
}
