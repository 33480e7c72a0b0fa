/*
 * Reads a friend request: its id, creation text, request count, a numeric time and the requesting
 * user built by User.parse. json must be non-null, and getId returns the request id.
 */
package com.elmetia.model;

import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

public class FriendRequest implements Identifiable, JsonModel {

	public String requestId;
	public User user;
	public String createdAt;
	public int requestCount;
	public long timestamp;
	
	public String getId() {
		return requestId;
	}

	public void fromJSON(JSONObject json, String tag) {
		requestId = json.optString("request_id");
		createdAt = json.optString("create_at");
		requestCount = json.optInt("request_count");
		timestamp = json.optLong("time");
		JSONObject jUser = json.optJSONObject("user");
		if(jUser != null){
			user = User.parse(jUser);
		}
	}

}
